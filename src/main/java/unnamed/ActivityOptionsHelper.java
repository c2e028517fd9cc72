/*
 * Sets the background-activity-start mode to allowed on an ActivityOptions, either on the sending
 * side (configureApi34) or on the PendingIntent creator's side (configureApi35), the key
 * WidgetPortonesTest reads back.
 */
package unnamed;

import android.app.ActivityOptions;

/** Lets the widget's gate links start the app from the background, per Android version. */
public final class ActivityOptionsHelper {
  private ActivityOptionsHelper() {}

  public static void configureApi34(ActivityOptions options) {
    options.setPendingIntentBackgroundActivityStartMode(
        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
  }

  public static void configureApi35(ActivityOptions options) {
    options.setPendingIntentCreatorBackgroundActivityStartMode(
        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
  }
}
