/*
 * Keeps the sink handed over by onListen, replacing any earlier one, and builds a new map for each
 * sendEvent before passing it to that sink. An error whose message is null still adds the error
 * key, with a null value.
 */
package voice.plugin

import io.flutter.plugin.common.EventChannel

/**
 * The event channel's stream handler. Each event reaches the listening Dart side as
 * {"name": ..., "data": ...}, with "error" holding the error's message when one is given. With no
 * listener an event is dropped.
 */
abstract class EventChannelBase : EventChannel.StreamHandler {
    private var eventSink: EventChannel.EventSink? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        eventSink = events
    }

    fun sendEvent(name: String, data: Any?, error: Exception? = null) {
        val event = hashMapOf("name" to name, "data" to data)
        if (error != null) {
            event["error"] = error.message
        }
        eventSink?.success(event)
    }
}
