/*
 * Adds TwilioVoiceFlutterPlugin to the engine's plugins. A failure while creating or adding it is
 * logged under TAG and swallowed, so the engine still starts, just without the plugin.
 */
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plugins with the engine, as the Flutter tool generates it.
 */
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  public static void registerWith(FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new voice.plugin.TwilioVoiceFlutterPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin twilio_voice, voice.plugin.TwilioVoiceFlutterPlugin", e);
    }
  }
}
