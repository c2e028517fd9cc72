/*
 * Home-screen widget with two gate buttons, keyed "entrada" and "salida", and a status line.
 * buildViews reads the "HomeWidgetPreferences" store (token, api_url, perfil, widget_estado) to
 * pick the message and each button's click target: a broadcast back to this receiver for ordinary
 * users, or a deep-link launch of MainActivity for the "guardia" role. onReceive handles that
 * broadcast, writes an in-progress status through setWidgetState and hands the request to a
 * GateRequestTask together with goAsync's PendingResult. openGate performs the HTTP call, and
 * parseErrorMessage turns failures into user-facing text. onEnabled restores saved scheduled
 * update times that are still in the future.
 */
package mx.dalrato.acceso;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ArrayUtils;
import unnamed.AlarmScheduler;
import unnamed.ActivityOptionsHelper;
import unnamed.TaskThread;
import unnamed.GateResult;
import unnamed.TextCharsets;
import unnamed.GateRequestTask;
import unnamed.EmptyCollections;
import unnamed.IteratorUtils;
import unnamed.ListUtils;

/**
 * Widget de pantalla de inicio con los dos portones. El área del título muestra el estado del
 * último intento; cada botón pide abrir su portón en segundo plano.
 */
public final class WidgetPortones extends AppWidgetProvider {

  @Override
  public final void onEnabled(Context context) {
    super.onEnabled(context);
    // Vuelve a programar las actualizaciones guardadas que aún no han pasado.
    String name = WidgetPortones.class.getName();
    // Saved times are a JSON array of longs stored under a key suffixed with this class's name; a
    // missing key leaves the empty default.
    String guardado = context.getSharedPreferences("InternalHomeWidgetPreferences", Context.MODE_PRIVATE)
        .getString("scheduledUpdates.".concat(name), null);
    Iterable<?> programadas = EmptyCollections.EMPTY;
    if (guardado != null) {
      try {
        JSONArray array = new JSONArray(guardado);
        ArrayList<Long> list = new ArrayList<>();
        int length = array.length();
        for (int i = 0; i < length; i++) {
          list.add(array.getLong(i));
        }
        // programadas is replaced only after the whole array parses, so malformed JSON leaves it
        // empty and the saved schedule is then cleared.
        programadas = ListUtils.toList(list);
      } catch (JSONException ignored) {
      }
    }
    long now = System.currentTimeMillis();
    ArrayList<Object> pendientes = new ArrayList<>();
    for (Object o : programadas) {
      // Only strictly future times survive; with now=1000, entries 900 and 1000 are dropped and
      // 1500 is kept.
      if (((Number) o).longValue() > now) {
        pendientes.add(o);
      }
    }
    // With nothing pending the stored schedule is cleared; otherwise the filtered list overwrites
    // the stored one before the alarms are set.
    if (pendientes.isEmpty()) {
      AlarmScheduler.clearScheduledUpdates(context, name);
    } else {
      AlarmScheduler.saveScheduledUpdates(context, name, pendientes);
      AlarmScheduler.scheduleUpdates(context, name, pendientes);
    }
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    super.onReceive(context, intent);
    // After an app update the widgets are only redrawn from stored preferences; no gate request is
    // sent.
    if (AlarmScheduler.areEqual(intent.getAction(), Intent.ACTION_MY_PACKAGE_REPLACED)) {
      updateWidgets(context);
      return;
    }
    // Any action other than the gate broadcast built in buildViews gets only the base handling.
    if (!AlarmScheduler.areEqual(intent.getAction(), "mx.dalrato.acceso.ABRIR_PORTON")) return;

    String clave = intent.getStringExtra("clave");
    if (clave == null) return;

    SharedPreferences prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
    String token = prefs.getString("token", null);
    String apiUrl = prefs.getString("api_url", null);

    // Sin sesión no se puede abrir en segundo plano: lleva a la app para iniciarla.
    if (token == null || token.length() == 0 || apiUrl == null || apiUrl.length() == 0) {
      // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's non-activity
      // Context.
      Intent launch = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(launch);
      return;
    }

    // Upper-cases the first character for display, so "entrada" becomes "Entrada"; an empty key is
    // shown as is.
    String etiqueta = clave.length() > 0
        ? String.valueOf(clave.charAt(0)).toUpperCase(Locale.ROOT) + clave.substring(1) : clave;
    setWidgetState(context, "Enviando orden a " + etiqueta + "…");

    // goAsync lets the broadcast outlive onReceive's return; the PendingResult is passed into the
    // task along with the context and label.
    final BroadcastReceiver.PendingResult pending = goAsync();
    new TaskThread(new GateRequestTask(
        this, apiUrl, token, clave, context, etiqueta, pending)).start();
  }

  /**
   * Persists the status under widget_estado and redraws every instance at once; buildViews shows
   * it only to signed-in users who are not guards.
   */
  public static void setWidgetState(Context context, String text) {
    SharedPreferences prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
    prefs.edit().putString("widget_estado", text).apply();
    updateWidgets(context);
  }

  @Override
  public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    super.onUpdate(context, appWidgetManager, appWidgetIds);
    SharedPreferences prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
    for (int id : appWidgetIds) {
      appWidgetManager.updateAppWidget(id, buildViews(context, prefs));
    }
  }

  /**
   * Unlike onUpdate, looks up every instance of this provider itself, so any code holding a
   * Context can trigger a redraw.
   */
  public static void updateWidgets(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    ComponentName provider = new ComponentName(context, WidgetPortones.class);
    for (int id : manager.getAppWidgetIds(provider)) {
      manager.updateAppWidget(id, buildViews(context, prefs));
    }
  }

  /**
   * Rebuilds the whole widget from preferences on each call; no view state is kept between calls.
   */
  public static RemoteViews buildViews(Context context, SharedPreferences prefs) {
    // Sin token no hay sesión.
    String token = prefs.getString("token", null);
    boolean sinSesion = (token == null || token.length() == 0);
    String estado = prefs.getString("widget_estado", null);

    // Si eres guardia, en vez de abrir directo se abre la app en el portón elegido.
    boolean esGuardia = false;
    try {
      // perfil defaults to "{}"; a missing usuario object, any rol other than "guardia", or
      // unparsable JSON all leave esGuardia false.
      JSONObject usuario = new JSONObject(prefs.getString("perfil", "{}"))
              .optJSONObject("usuario");
      esGuardia = AlarmScheduler.areEqual(usuario != null ? usuario.optString("rol") : null, "guardia");
    } catch (JSONException ignored) {
    }

    // Priority is no session, then guard role, then stored status; a guard without a token sees
    // "Toca para activar".
    String mensaje;
    if (sinSesion) mensaje = "Toca para activar";
    else if (esGuardia) mensaje = "Toca un portón y anota qué llega";
    else mensaje = estado != null ? estado : "";

    RemoteViews views = new RemoteViews(context.getPackageName(), 2131428500 /* layout.widget_portones */);
    views.setTextViewText(2131231433 /* id.widget_estado */, mensaje);

    // Both buttons are wired the same way and differ only by view id and key.
    for (GateResult porton : ArrayUtils.listOf(new GateResult[] {
        new GateResult(2131231432 /* R.id.btn_entrada */, "entrada"),
        new GateResult(2131231435 /* R.id.btn_salida */, "salida")
    })) {
      int id = ((Number) porton.first).intValue();
      String clave = (String) porton.second;
      PendingIntent onClick;
      if (esGuardia) {
        // Deep link villadelmar://abrir?porton=<clave> hacia la app.
        Uri uri = Uri.parse("villadelmar://abrir?porton=" + clave);
        // Both guard buttons use request code 0, but their data Uris differ and
        // Intent.filterEquals compares data, so each keeps its own PendingIntent.
        Intent launch = new Intent(context, MainActivity.class)
            .setData(uri)
            .setAction("es.antonborri.home_widget.action.LAUNCH");
        int sdk = Build.VERSION.SDK_INT;
        // From API 34 on, the PendingIntent carries ActivityOptions adjusted by
        // ActivityOptionsHelper for the running level; below that it is created without options.
        if (sdk < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
          onClick = PendingIntent.getActivity(
              context, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
          ActivityOptions options = ActivityOptions.makeBasic();
          if (sdk >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ActivityOptionsHelper.configureApi35(options);
          } else if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ActivityOptionsHelper.configureApi34(options);
          }
          onClick = PendingIntent.getActivity(
              context, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE,
              options.toBundle());
        }
      } else {
        Intent intent = new Intent(context, WidgetPortones.class)
            .setAction("mx.dalrato.acceso.ABRIR_PORTON")
            .putExtra("clave", clave);
        // hashCode: el extra «clave» no diferencia a PendingIntent y ambos botones caerían en la misma.
        onClick = PendingIntent.getBroadcast(
            context, clave.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      }
      views.setOnClickPendingIntent(id, onClick);
    }
    // The open-app button launches MainActivity with no data or extras, whatever the role.
    Intent abrirApp = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    views.setOnClickPendingIntent(2131231436 /* R.id.btn_abrir_app */, PendingIntent.getActivity(
        context, 0, abrirApp, PendingIntent.FLAG_IMMUTABLE));
    return views;
  }

  /**
   * POSTs an empty JSON object to baseUrl/portones/clave/abrir with a bearer token; any 2xx status
   * yields success with an empty message.
   */
  public static GateResult openGate(String baseUrl, String token, String clave) {
    try {
      URL url = new URL(baseUrl + "/portones/" + clave + "/abrir");
      HttpURLConnection http = (HttpURLConnection) url.openConnection();
      http.setRequestMethod("POST");
      // Timeouts are in milliseconds: 6 s to connect, 10 s per read.
      http.setConnectTimeout(6000);
      http.setReadTimeout(10000);
      http.setDoOutput(true);
      http.setRequestProperty("Accept", "application/json");
      http.setRequestProperty("Content-Type", "application/json");
      http.setRequestProperty("Authorization", "Bearer " + token);

      try {
        try (OutputStream os = http.getOutputStream()) {
          byte[] body = "{}".getBytes(TextCharsets.UTF_8);
          os.write(body);
        }

        int code = http.getResponseCode();
        // Statuses of 400 and above are read from the error stream, which may be null; a null
        // stream leaves the body empty.
        InputStream stream = code < 400 ? http.getInputStream() : http.getErrorStream();
        String responseText = null;
        if (stream != null) {
          try (BufferedReader reader =
              new BufferedReader(new InputStreamReader(stream, TextCharsets.UTF_8), 8192)) {
            StringWriter writer = new StringWriter();
            char[] buffer = new char[8192];
            // Copies in 8192-char chunks until read returns -1 at end of stream.
            for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
              writer.write(buffer, 0, read);
            }
            responseText = writer.toString();
          }
        }
        if (responseText == null) {
          responseText = "";
        }

        // A 3xx status is read from the input stream yet still reported as a failure, because only
        // 200 to 299 count as success.
        if (code >= 200 && code < 300) {
          return new GateResult(true, "");
        }
        return new GateResult(false, parseErrorMessage(responseText, code));
      } finally {
        // Disconnect runs both on return and when an IOException propagates to the outer catch.
        http.disconnect();
      }
    } catch (IOException e) {
      // Any IOException from connecting, writing or reading, timeouts included, becomes the same
      // no-connection message.
      return new GateResult(false, "Sin conexión. Intenta de nuevo.");
    }
  }

  public static String parseErrorMessage(String responseBody, int code) {
    // A 401 returns the session-closed text without reading the body.
    if (code == HttpURLConnection.HTTP_UNAUTHORIZED) return "Sesión cerrada. Abre la app.";
    try {
      JSONObject json = new JSONObject(responseBody);
      JSONObject errors = json.optJSONObject("errors");
      if (errors != null) {
        // Takes the first key of errors and the first string of its array, so
        // {"errors":{"porton":["Fuera de horario"]}} yields "Fuera de horario".
        Iterator<String> keys = errors.keys();
        String first = null;
        if (keys != null) {
          Iterator<?> ordered = IteratorUtils.asSequence(keys).iterator();
          first = ordered.hasNext() ? (String) ordered.next() : null;
        }
        if (first != null) {
          JSONArray messages = errors.optJSONArray(first);
          // optString(0, null) gives null for an empty array, falling through to the top-level
          // mensaje.
          String message = messages != null ? messages.optString(0, null) : null;
          if (message != null) return message;
        }
      }
      // optString returns "" for a missing key, so only a non-empty mensaje is used; otherwise the
      // generic text follows.
      String mensaje = json.optString("mensaje");
      if (mensaje.length() != 0) return mensaje;
    } catch (JSONException ignored) {
      // respuesta inválida: se usa el mensaje genérico
    }
    return "No se pudo abrir.";
  }
}
