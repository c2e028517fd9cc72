package mx.dalrato.acceso;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetPortonesTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

  private String caption(int widgetId) {
    TextView estado = widgets.getViewFor(widgetId).findViewById(2131231433 /* id.widget_estado */);
    return estado.getText().toString();
  }

  @Test
  public void appStartsAndNewWidgetAsksToSignIn() {
    Robolectric.buildActivity(MainActivity.class).setup();
    int id = widgets.createWidget(WidgetPortones.class, 2131428500 /* layout.widget_portones */);
    assertEquals("Toca para activar", caption(id));
  }
}
