/*
 * Connects the Flutter engine to TwilioVoicePlugin. On engine attach it builds the method and
 * event channels on the engine's messenger and makes one TwilioVoicePlugin the handler of both,
 * keeping all three for later calls. Activity attach hands the activity to that plugin, and
 * activity detach shuts its audio down. Both do nothing before engine attach or after engine
 * detach, because plugin is null then.
 */
package voice.plugin

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/**
 * The plugin's entry on Flutter's plugin API: joins TwilioVoicePlugin to its method and event
 * channels, and to the activity.
 */
class TwilioVoiceFlutterPlugin : FlutterPlugin, ActivityAware {
    private var methodChannel: MethodChannel? = null
    private var eventChannel: EventChannel? = null
    private var plugin: TwilioVoicePlugin? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val channel = MethodChannel(binding.binaryMessenger, METHOD_CHANNEL)
        val events = EventChannel(binding.binaryMessenger, EVENT_CHANNEL)
        val voicePlugin = TwilioVoicePlugin(binding.applicationContext, channel)
        channel.setMethodCallHandler(voicePlugin)
        events.setStreamHandler(voicePlugin)
        methodChannel = channel
        eventChannel = events
        plugin = voicePlugin
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clearing the handlers stops the channels from delivering to the dropped plugin; the
        // channel fields keep their objects.
        methodChannel?.setMethodCallHandler(null)
        eventChannel?.setStreamHandler(null)
        plugin = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        plugin?.attachActivity(binding.activity)
    }

    override fun onDetachedFromActivity() {
        plugin?.shutdownAudio()
    }

    companion object {
        /**
         * The test's DartSide reaches the plugin through these same names, so the Dart side must
         * use them exactly.
         */
        const val METHOD_CHANNEL = "twilio_voice/messages"
        const val EVENT_CHANNEL = "twilio_voice/events"
    }
}
