/*
 * Saves the widget's update times, as epoch milliseconds, in private preferences under a key per
 * provider class, and sets one RTC alarm per time that broadcasts APPWIDGET_UPDATE to that
 * provider's widgets. saveScheduledUpdates and clearScheduledUpdates share prefs() and key(), so
 * every name maps to exactly one stored entry. scheduleUpdates writes nothing to preferences, so
 * callers save the times and set the alarms separately.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;
import java.util.Objects;

import org.json.JSONArray;

/** Keeps the widget's scheduled update times and sets the alarms that redraw it at each. */
public final class AlarmScheduler {
  private AlarmScheduler() {}

  /**
   * Null-safe: two nulls are equal, and a null with a non-null is not.
   */
  public static boolean areEqual(Object a, Object b) {
    return Objects.equals(a, b);
  }

  /** Saves the times, epoch milliseconds, as a JSON array where onEnabled reads them back. */
  public static void saveScheduledUpdates(Context context, String name, List<?> times) {
    // new JSONArray(times) writes the list in order, so times [60000, 120000] are stored as
    // "[60000,120000]"; apply() writes asynchronously.
    prefs(context).edit().putString(key(name), new JSONArray(times).toString()).apply();
  }

  public static void clearScheduledUpdates(Context context, String name) {
    prefs(context).edit().remove(key(name)).apply();
  }

  /** One alarm per time, each an APPWIDGET_UPDATE broadcast to the provider's widgets. */
  public static void scheduleUpdates(Context context, String name, List<?> times) {
    // For name "mx.dalrato.acceso.WidgetPortones", the same string key() turns into
    // "scheduledUpdates.mx.dalrato.acceso.WidgetPortones".
    ComponentName provider = new ComponentName(context, name);
    // The ids are read once here, so every alarm's broadcast names the widgets that existed when
    // it was set.
    int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(provider);
    Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .setComponent(provider)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
    AlarmManager alarms = context.getSystemService(AlarmManager.class);
    for (Object time : times) {
      // Each item must be a Number: a null item throws NullPointerException and any other type
      // throws ClassCastException, possibly after earlier alarms are already set.
      long at = ((Number) time).longValue();
      // A request code per time, so the alarms don't replace one another.
      PendingIntent operation = PendingIntent.getBroadcast(context, Long.hashCode(at), update,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // RTC does not wake the device; an alarm that falls due while the device sleeps is delivered
      // when it next wakes.
      alarms.set(AlarmManager.RTC, at, operation);
    }
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("InternalHomeWidgetPreferences", Context.MODE_PRIVATE);
  }

  private static String key(String name) {
    return "scheduledUpdates." + name;
  }
}
