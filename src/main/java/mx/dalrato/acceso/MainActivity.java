/*
 * Entry activity for the app; it adds nothing to what FlutterBaseActivity provides.
 */
package mx.dalrato.acceso;

import unnamed.FlutterBaseActivity;

public final class MainActivity extends FlutterBaseActivity {
}
