/*
 * Robolectric tests of how the widget draws itself from the saved "HomeWidgetPreferences" values
 * (token, perfil, widget_estado). They cover redraws after a package replace, the guard role's
 * buttons that start the app through links instead of calling the API, and how enabling the widget
 * reschedules saved update times. Helpers idle the main looper after every broadcast or click, so
 * assertions see the finished redraw.
 */
package mx.dalrato.acceso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetPortonesTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
  /**
   * This file holds the app's session and caption; the scheduled times live apart in
   * "InternalHomeWidgetPreferences".
   */
  private final SharedPreferences prefs = app.getSharedPreferences("HomeWidgetPreferences", 0);

  private int createWidget() {
    return widgets.createWidget(WidgetPortones.class, 2131428500 /* layout.widget_portones */);
  }

  private String caption(int widgetId) {
    TextView estado = widgets.getViewFor(widgetId).findViewById(2131231433 /* id.widget_estado */);
    return estado.getText().toString();
  }

  private void broadcast(Intent intent) {
    app.sendBroadcast(intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Returns the next activity start the click caused, or null if it started none.
   */
  private Intent tap(int widgetId, int buttonId) {
    widgets.getViewFor(widgetId).findViewById(buttonId).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(app).getNextStartedActivity();
  }

  @Test
  public void appStartsAndNewWidgetAsksToSignIn() {
    // Starting MainActivity first writes no session, so a new widget still shows the sign-in
    // prompt.
    Robolectric.buildActivity(MainActivity.class).setup();
    assertEquals("Toca para activar", caption(createWidget()));
  }

  @Test
  public void packageReplacedRedrawsEveryWidgetFromWhatIsSaved() {
    // "{usuario" is not valid JSON for perfil; with a token present, the widgets then draw an
    // empty caption rather than the prompt.
    prefs.edit().putString("token", "t").putString("perfil", "{usuario").commit();
    int first = createWidget();
    int second = createWidget();
    assertEquals("", caption(first));
    prefs.edit().putString("widget_estado", "Orden enviada a Salida").commit();
    // MY_PACKAGE_REPLACED redraws every widget id from saved state, so both widgets pick up the
    // newly saved widget_estado.
    broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
    assertEquals("Orden enviada a Salida", caption(first));
    assertEquals("Orden enviada a Salida", caption(second));
    // With the guardia role, the caption becomes the guard's hint instead of widget_estado.
    prefs.edit().putString("perfil", "{\"usuario\":{\"rol\":\"guardia\"}}").commit();
    broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
    assertEquals("Toca un portón y anota qué llega", caption(second));
  }

  @Test
  public void guardLinksAndOpenAppButtonStartTheApp() {
    // As a guard, the gate buttons start MainActivity with a villadelmar link rather than sending
    // a request.
    prefs.edit().putString("token", "t").putString("perfil", "{\"usuario\":{\"rol\":\"guardia\"}}").commit();
    int id = createWidget();
    Intent entrada = tap(id, 2131231432 /* id.btn_entrada */);
    assertEquals("villadelmar://abrir?porton=entrada", entrada.getDataString());
    assertEquals("es.antonborri.home_widget.action.LAUNCH", entrada.getAction());
    assertEquals(MainActivity.class.getName(), entrada.getComponent().getClassName());
    // FLAG_NO_CREATE returns the PendingIntent the widget registered for an equal intent, without
    // making a new one. Its options must carry the creator-side background-start mode.
    PendingIntent link = PendingIntent.getActivity(
        app, 0, entrada, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
    assertEquals(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED, shadowOf(link).getOptions()
        .getInt("android.activity.pendingIntentCreatorBackgroundActivityStartMode"));
    assertEquals("villadelmar://abrir?porton=salida", tap(id, 2131231435).getDataString());
    assertEquals(MainActivity.class.getName(), tap(id, 2131231436).getComponent().getClassName());
  }

  @Test
  public void enablingSchedulesTheTimesAheadAndTheirAlarmsRedraw() {
    SharedPreferences internal = app.getSharedPreferences("InternalHomeWidgetPreferences", 0);
    String key = "scheduledUpdates.mx.dalrato.acceso.WidgetPortones";
    // Two saved times, one already past and one a minute ahead; with now = 1000 the array is
    // "[999,61000]".
    long now = System.currentTimeMillis();
    internal.edit().putString(key, "[" + (now - 1) + "," + (now + 60000) + "]").commit();
    prefs.edit().putString("token", "t").commit();
    int id = createWidget();
    Intent enable = new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(app, WidgetPortones.class);
    broadcast(enable);
    // Enabling drops the past time, saves back only the future one and sets exactly one alarm at
    // it.
    assertEquals("[" + (now + 60000) + "]", internal.getString(key, null));
    ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    assertEquals(1, alarms.getScheduledAlarms().size());
    assertEquals(now + 60000, alarms.peekNextScheduledAlarm().getTriggerAtMs());

    prefs.edit().putString("widget_estado", "Hora").commit();
    // Firing the alarm sends APPWIDGET_UPDATE, and the redraw shows the widget_estado saved just
    // before.
    alarms.fireAlarm(alarms.peekNextScheduledAlarm());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Hora", caption(id));

    // Both a list of only past times and unreadable JSON leave nothing to schedule, so the key is
    // removed and no alarm remains.
    for (String saved : new String[] {"[" + (now - 1) + "]", "[x"}) {
      internal.edit().putString(key, saved).commit();
      broadcast(enable);
      assertFalse(internal.contains(key));
      assertEquals(0, alarms.getScheduledAlarms().size());
    }
  }
}
