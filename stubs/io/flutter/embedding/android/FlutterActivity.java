// Stand-in for the Flutter engine's FlutterActivity (the engine is not served here): on create it
// makes an engine, registers the app's plugins and attaches itself; on destroy it detaches.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No Flutter view or Dart code runs here, while the real activity renders the Dart UI.
        flutterEngine = new FlutterEngine(this);
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        flutterEngine.attachToActivity(this);
    }

    @Override
    protected void onDestroy() {
        flutterEngine.detachFromActivity();
        flutterEngine.destroy();
        super.onDestroy();
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
