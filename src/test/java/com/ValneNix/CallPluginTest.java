/*
 * Drives calls through the plugin the way the Dart side would, and checks what reaches Dart and
 * the system. Every test gets a fresh MainActivity whose package manager reports telephony and
 * audio output and whose audio manager lists one built-in speaker. placeAndEndCall follows one
 * call from makeCall to endCall through its events, the wake lock, the window flags and
 * MicService. The other tests cover in-call controls and network events, audio routing, and the
 * error replies.
 */
package com.ValneNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;

import com.norvilin.twilio_voice.twilio_android.MicService;
import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.Voice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CallPluginTest {
    /**
     * A mask of window flags; windowFlagsSet needs every bit of it set, not just one.
     */
    private static final int CALL_WINDOW_FLAGS = 2654208;

    private MainActivity activity;
    private DartSide dart;

    @Before
    public void openApp() {
        Context app = RuntimeEnvironment.getApplication();
        // These features are set before buildActivity, so anything that reads them during setup
        // already sees them.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT, true);
        // Together with the two features above, this one speaker output is what audioRouting's
        // expected list of earpiece and speaker rests on.
        shadowOf(app.getSystemService(AudioManager.class)).setOutputDevices(List.of(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new DartSide(activity);
    }

    /**
     * Builds makeCall's arguments as a connectOptions map, leaving out accessToken or to when it
     * is null so the missing-params error can be reached; icon and params are always set. Example:
     * ("token", null) gives {connectOptions: {accessToken: token, icon: ic_call, params:
     * {displayName: Ann}}}.
     */
    private static HashMap<String, Object> connectOptions(String accessToken, String to) {
        HashMap<String, Object> options = new HashMap<>();
        if (accessToken != null) {
            options.put("accessToken", accessToken);
        }
        if (to != null) {
            options.put("to", to);
        }
        options.put("icon", "ic_call");
        // displayName shows that extra params reach the call alongside to.
        options.put("params", new HashMap<>(Map.of("displayName", "Ann")));
        HashMap<String, Object> arguments = new HashMap<>();
        arguments.put("connectOptions", options);
        return arguments;
    }

    /**
     * True only when every bit of CALL_WINDOW_FLAGS is set on the activity's window; a call sets
     * them and ending it must clear them.
     */
    private boolean windowFlagsSet() {
        return (activity.getWindow().getAttributes().flags & CALL_WINDOW_FLAGS) == CALL_WINDOW_FLAGS;
    }

    @Test
    public void placeAndEndCall() {
        // makeCall replies with the sid of the call it created, which must match the call
        // Voice.getLastCall returns.
        Object sid = dart.call("makeCall", connectOptions("token", "+15550100"));
        Call call = Voice.getLastCall();
        assertEquals(call.getSid(), sid);
        // The to option travels inside the call's params, next to displayName from params.
        assertEquals("+15550100", call.getConnectOptions().getParams().get("to"));
        assertEquals("Ann", call.getConnectOptions().getParams().get("displayName"));
        // The ringing and connected events are already collected when the reply is read, because
        // DartSide.call idles the main looper; each carries the call's sid as callId.
        assertEquals(sid, ((Map<?, ?>) dart.data("ringing").get(0)).get("callId"));
        assertEquals(sid, ((Map<?, ?>) dart.data("connected").get(0)).get("callId"));

        // The newest wake lock is taken to be the call's. It must be held while the call lives and
        // released when it ends.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertTrue(windowFlagsSet());
        // Placing the call asks to start MicService. Robolectric only records that start, so
        // buildService runs the same intent through onCreate and onStartCommand here.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MicService.class.getName(), started.getComponent().getClassName());
        MicService service = Robolectric.buildService(MicService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The small icon is the app's ic_call drawable named by the icon option, not the platform
        // fallback.
        assertEquals(R.drawable.ic_call, notification.getSmallIcon().getResId());

        // endCall replies with the sid of the call it ended, the same one makeCall returned.
        assertEquals(sid, dart.call("endCall", null));
        assertEquals(sid, ((Map<?, ?>) dart.data("disconnected").get(0)).get("callId"));
        assertFalse(wakeLock.isHeld());
        assertFalse(windowFlagsSet());
        // Ending the call must also ask to stop MicService.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(MicService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void inCallControlsAndNetworkEvents() {
        dart.call("makeCall", connectOptions("token", "+15550100"));
        Call call = Voice.getLastCall();
        // toggleMute replies with the new state: true after the first toggle and false after the
        // second. getMuteState reads that state in between.
        assertEquals(true, dart.call("toggleMute", null));
        assertEquals(true, dart.call("getMuteState", null));
        Call before = Voice.getLastCall();
        assertEquals(false, dart.call("toggleMute", null));
        // toggleHold also replies with the new state, and getHoldState then reads it back.
        assertEquals(true, dart.call("toggleHold", null));
        assertEquals(true, dart.call("getHoldState", null));
        // The key arrives as the digit argument and must reach the call's sendDigits.
        dart.call("pressKey", new HashMap<>(Map.of("digit", "7")));
        assertEquals("7", call.getSentDigits());

        // The test fires the call's network callbacks itself. Each must turn into an event keyed
        // by the call's sid.
        call.networkReconnecting(new CallException(53001, "Signaling connection lost"));
        call.networkReconnected();
        call.networkQualityWarnings(EnumSet.of(Call.CallQualityWarning.WARN_HIGH_JITTER));
        assertEquals(call.getSid(), ((Map<?, ?>) dart.data("reconnecting").get(0)).get("callId"));
        assertEquals(call.getSid(), ((Map<?, ?>) dart.data("reconnected").get(0)).get("callId"));
        // WARN_HIGH_JITTER reaches Dart as the name high-jitter inside a warnings list.
        assertEquals(List.of("high-jitter"), ((Map<?, ?>) dart.data("callQualityUpdates").get(0)).get("warnings"));
    }

    /**
     * Reads the type field of the device map that getCurrentAudioDevice replies with.
     */
    private Object currentDeviceType() {
        return ((Map<?, ?>) dart.call("getCurrentAudioDevice", null)).get("type");
    }

    @Test
    public void audioRouting() {
        // With no call and nothing plugged in, the devices are listed as earpiece then speaker,
        // and earpiece is the current one.
        List<?> devices = (List<?>) dart.call("getAvailableAudioDevices", null);
        assertEquals(List.of("earpiece", "speaker"), devices.stream().map(device -> ((Map<?, ?>) device).get("type")).toList());
        assertEquals("earpiece", currentDeviceType());

        // A wired headset plug is broadcast with state 1. The receiver runs only once the main
        // looper idles, and after that the headset is the current device.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("name", "Headset"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("headset", currentDeviceType());
        // switchAudioToDevice picks a device by type. bluetooth has no device here, so it answers
        // an AUDIO_DEVICE_UNAVAILABLE error and speaker stays selected.
        assertEquals(true, dart.call("switchAudioToDevice", new HashMap<>(Map.of("type", "speaker"))));
        assertEquals("speaker", currentDeviceType());
        assertEquals("error AUDIO_DEVICE_UNAVAILABLE: No available audio device of type bluetooth.",
                dart.call("switchAudioToDevice", new HashMap<>(Map.of("type", "bluetooth"))));
        assertEquals("speaker", currentDeviceType());
        // switchAudio moves from speaker to headset and then back to speaker.
        assertEquals(true, dart.call("switchAudio", null));
        assertEquals("headset", currentDeviceType());
        dart.call("switchAudio", null);
        assertEquals("speaker", currentDeviceType());
        // Each device change is also sent as an audioDeviceUpdate event, and the latest one names
        // speaker, the final selection.
        List<Object> updates = dart.data("audioDeviceUpdate");
        assertEquals("speaker", ((Map<?, ?>) updates.get(updates.size() - 1)).get("type"));
    }

    @Test
    public void callErrorPaths() {
        // With no call placed, the toggles answer false and endCall answers null. makeCall without
        // a token or without a to answers the missing-params error, and the last call stays the
        // earlier one, which shows no call was created.
        Call before = Voice.getLastCall();
        assertEquals(false, dart.call("toggleMute", null));
        assertEquals(false, dart.call("toggleHold", null));
        assertNull(dart.call("endCall", null));
        String missing = "error REQUIRED_CONNECT_PARAMS_MISSING: Could not retrieve the required params from the arguments.";
        assertEquals(missing, dart.call("makeCall", connectOptions("token", null)));
        assertEquals(missing, dart.call("makeCall", connectOptions(null, "+15550100")));
        assertSame(before, Voice.getLastCall());

        // An empty token counts as present, so the call is attempted and fails. The
        // connectionFailed event's error holds the exception message, and its data holds a message
        // built from the code 20101 and that same text.
        dart.call("makeCall", connectOptions("", "+15550100"));
        Map<String, Object> failure = dart.events.stream().filter(e -> "connectionFailed".equals(e.get("name"))).findFirst().get();
        assertEquals("Invalid access token", failure.get("error"));
        assertEquals("Call Error:20101, Invalid access token", ((Map<?, ?>) failure.get("data")).get("message"));
    }
}
