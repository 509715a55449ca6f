// Stand-in for the Flutter engine's io.flutter.app.FlutterApplication (the engine is not served here).
package io.flutter.app;

import android.app.Application;

/**
 * Unlike Flutter's, nothing here starts loading the Flutter runtime.
 */
public class FlutterApplication extends Application {
}
