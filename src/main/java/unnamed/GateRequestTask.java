/*
 * Runs one gate request on a worker thread. openGate calls the API, and its (success flag,
 * message) pair picks the widget caption. The broadcast's PendingResult is finished last.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;

import mx.dalrato.acceso.WidgetPortones;

/**
 * Asks the API to open a gate off the main thread, shows the result on the widget and then
 * finishes the broadcast that started it.
 */
public final class GateRequestTask implements Runnable {
  private final String apiUrl;
  private final String token;
  private final String clave;
  private final Context context;
  private final String etiqueta;
  private final BroadcastReceiver.PendingResult pending;

  public GateRequestTask(WidgetPortones widget, String apiUrl, String token, String clave,
      Context context, String etiqueta, BroadcastReceiver.PendingResult pending) {
    this.apiUrl = apiUrl;
    this.token = token;
    this.clave = clave;
    this.context = context;
    this.etiqueta = etiqueta;
    this.pending = pending;
  }

  @Override
  public void run() {
    try {
      GateResult result = WidgetPortones.openGate(apiUrl, token, clave);
      // A true first gives "Orden enviada a" plus the label, such as "Orden enviada a Entrada".
      // Otherwise second, the error message, is shown as is; a null first throws on unboxing.
      WidgetPortones.setWidgetState(context,
          (Boolean) result.first ? "Orden enviada a " + etiqueta : (String) result.second);
    } finally {
      // In finally, so the broadcast is finished even when the request or the redraw throws.
      pending.finish();
    }
  }
}
