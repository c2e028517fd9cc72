/*
 * Robolectric tests of gate requests made from widget taps and from direct openGate calls against
 * a GateServer on loopback that accepts the token "secreto". Each test gets a fresh server from
 * @Before and loses it in @After. A tap runs the click on the main looper, but the request itself
 * runs on another thread, so awaitCaptionChange polls until that thread's redraw shows up. The
 * widget reads its token and API URL from the "HomeWidgetPreferences" file.
 */
package mx.dalrato.acceso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import stubs.GateServer;
import unnamed.GateResult;

@RunWith(RobolectricTestRunner.class)
public class AbrirPortonTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
  private HttpServer server;
  private String apiUrl;

  @Before
  public void startServer() throws Exception {
    // Port 0 lets the system choose a free port, which is read back on the next line to build
    // apiUrl.
    server = GateServer.start(0, "secreto");
    apiUrl = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  /**
   * Idling the main looper runs the click's broadcast and the redraw it posts, so the caption read
   * right after is the first one the tap sets, such as "Enviando orden a Entrada…".
   */
  private String tap(int widgetId, int buttonId) {
    widgets.getViewFor(widgetId).findViewById(buttonId).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return caption(widgetId);
  }

  private String caption(int widgetId) {
    TextView estado = widgets.getViewFor(widgetId).findViewById(2131231433);
    return estado.getText().toString();
  }

  /**
   * Polls at most 200 times, 25 ms apart (about 5 seconds), idling the main looper each time so
   * the worker's redraw lands. If the caption never changes, it returns the unchanged caption and
   * the caller's assertion fails.
   */
  private String awaitCaptionChange(int widgetId, String from) throws InterruptedException {
    for (int i = 0; i < 200 && caption(widgetId).equals(from); i++) {
      Thread.sleep(25);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return caption(widgetId);
  }

  @Test
  public void entradaAndSalidaOpenTheirGates() throws Exception {
    // commit writes synchronously, so the token and URL are stored before the widget is created
    // and tapped.
    app.getSharedPreferences("HomeWidgetPreferences", 0).edit()
        .putString("token", "secreto").putString("api_url", apiUrl).commit();
    int id = widgets.createWidget(WidgetPortones.class, 2131428500);

    assertEquals("Enviando orden a Entrada…", tap(id, 2131231432));
    assertEquals("Orden enviada a Entrada", awaitCaptionChange(id, "Enviando orden a Entrada…"));
    assertEquals("Enviando orden a Salida…", tap(id, 2131231435));
    assertEquals("Orden enviada a Salida", awaitCaptionChange(id, "Enviando orden a Salida…"));
    // Only this app's own buttons may ask to open a gate: other apps can't reach the receiver.
    assertFalse(app.getPackageManager()
        .getReceiverInfo(new ComponentName(app, WidgetPortones.class), 0).exported);
  }

  @Test
  public void withoutSessionTheTapOpensTheApp() {
    // No token is saved, so the tap starts MainActivity instead of sending a request, and the
    // prompt is never stored as widget_estado.
    int id = widgets.createWidget(WidgetPortones.class, 2131428500);
    assertEquals("Toca para activar", tap(id, 2131231432));
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    assertNull(app.getSharedPreferences("HomeWidgetPreferences", 0).getString("widget_estado", null));
  }

  @Test
  public void openGateReportsTheServersAnswer() {
    // openGate is called directly, without a widget, and returns (success flag, message).
    GateResult ok = WidgetPortones.openGate(apiUrl, "secreto", "entrada");
    assertEquals(true, ok.first);
    // A wrong token gets a 401 from the server, which maps to the fixed session-closed message.
    assertEquals("Sesión cerrada. Abre la app.", WidgetPortones.openGate(apiUrl, "otro", "entrada").second);
    // An unknown gate gets a 422 whose errors.clave list holds "No existe", and that text becomes
    // the message.
    GateResult unknown = WidgetPortones.openGate(apiUrl, "secreto", "garaje");
    assertEquals(false, unknown.first);
    assertEquals("No existe", unknown.second);
    // With the server stopped, the connection fails and openGate returns the no-connection message
    // instead of throwing.
    server.stop(0);
    assertEquals("Sin conexión. Intenta de nuevo.", WidgetPortones.openGate(apiUrl, "secreto", "entrada").second);
  }

  @Test
  public void parseErrorMessageRules() {
    // A 401 gives the session message even though the body carries its own mensaje.
    assertEquals("Sesión cerrada. Abre la app.",
        WidgetPortones.parseErrorMessage("{\"mensaje\":\"Otro\"}", 401));
    // An entry from an errors list, here "Vencida", is chosen over the other list's "No" and over
    // mensaje.
    assertEquals("Vencida",
        WidgetPortones.parseErrorMessage("{\"errors\":{\"token\":[\"Vencida\"],\"clave\":[\"No\"]},\"mensaje\":\"M\"}", 422));
    // Without errors, the body's mensaje is used.
    assertEquals("Fuera de horario", WidgetPortones.parseErrorMessage("{\"mensaje\":\"Fuera de horario\"}", 403));
    // An empty object, or a body that is not JSON at all, falls back to the generic message.
    assertEquals("No se pudo abrir.", WidgetPortones.parseErrorMessage("{}", 500));
    assertEquals("No se pudo abrir.", WidgetPortones.parseErrorMessage("<html>", 502));
  }
}
