/*
 * Acts as the Dart side over the engine's DartExecutor. The constructor starts collecting every
 * event map from the event channel into events. call sends one method call on the method channel
 * and turns the reply into a plain value that tests can compare.
 */
package com.ValneNix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import voice.plugin.TwilioVoiceFlutterPlugin;

/**
 * Plays the Dart side of the plugin's channels: calls methods and collects the events.
 */
public final class DartSide {
    public static final String NO_REPLY = "(no reply)";
    public static final String NOT_IMPLEMENTED = "(not implemented)";

    public final List<Map<String, Object>> events = new ArrayList<>();
    private final BinaryMessenger messenger;

    @SuppressWarnings("unchecked")
    public DartSide(FlutterActivity activity) {
        messenger = activity.getFlutterEngine().getDartExecutor();
        messenger.listen(TwilioVoiceFlutterPlugin.EVENT_CHANNEL, event -> events.add((Map<String, Object>) event));
    }

    /** Calls a method, lets the main looper run, and returns the reply; an error reads "error <code>: <message>". */
    public Object call(String method, Object arguments) {
        // A one-element array lets the anonymous Result store the reply. It stays NO_REPLY if the
        // handler never answers before the looper goes idle.
        Object[] reply = {NO_REPLY};
        messenger.invokeMethod(TwilioVoiceFlutterPlugin.METHOD_CHANNEL, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // Errors become a string so tests can compare them with assertEquals; the error
                // details are dropped.
                reply[0] = "error " + errorCode + ": " + errorMessage;
            }

            @Override
            public void notImplemented() {
                reply[0] = NOT_IMPLEMENTED;
            }
        });
        // Idling the main looper runs posted work, so the reply and any events sent during this
        // call are in place when it returns.
        shadowOf(Looper.getMainLooper()).idle();
        return reply[0];
    }

    /** The data of the events of this name, in order. */
    public List<Object> data(String name) {
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> event : events) {
            if (name.equals(event.get("name"))) {
                // Events are matched by name in arrival order; a name that never appeared gives an
                // empty list.
                found.add(event.get("data"));
            }
        }
        return found;
    }
}
