package unnamed;

import android.app.Activity;

/**
 * Stand-in for the Flutter engine's activity, which can't be had here: a plain Activity, so that
 * MainActivity can be started. The app's own Flutter UI is not part of this project.
 */
public class FlutterBaseActivity extends Activity {
}
