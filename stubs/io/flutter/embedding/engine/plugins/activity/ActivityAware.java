// Stand-in for the Flutter engine's activity plugin API (the engine is not served here).
package io.flutter.embedding.engine.plugins.activity;

/**
 * Flutter's also has config-change callbacks.
 */
public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
