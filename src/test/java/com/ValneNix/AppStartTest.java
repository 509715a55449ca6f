/*
 * Starts MainActivity under Robolectric and checks how the app is wired: the application class,
 * the plugin registered on the activity's engine, and that a permission was requested at start. It
 * then makes three calls through DartSide. With no call placed, the device list answers with a
 * list, mute reads false, and an unknown method answers as not implemented.
 */
package com.ValneNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import voice.plugin.TwilioVoiceFlutterPlugin;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void mainActivityOpensWithThePluginRegisteredAndAttached() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof HighLevelApplication);
        assertTrue(activity.getFlutterEngine().getPlugins().has(TwilioVoiceFlutterPlugin.class));
        assertNotNull(shadowOf(activity).getLastRequestedPermission());

        DartSide dart = new DartSide(activity);
        assertTrue(dart.call("getAvailableAudioDevices", null) instanceof List);
        assertEquals(false, dart.call("getMuteState", null));
        assertEquals(DartSide.NOT_IMPLEMENTED, dart.call("noSuchMethod", null));
    }
}
