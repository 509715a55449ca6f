// Stand-in for the Flutter engine's activity plugin API (the engine is not served here).
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/**
 * Flutter's adds listeners and lifecycle.
 */
public interface ActivityPluginBinding {
    Activity getActivity();
}
