/*
 * Prints a short session: each call's method and arguments after ->, its reply after <-, and then
 * only the events that call added. The makeCall options hold every field, like CallPluginTest's
 * connectOptions with nothing left out. The output is for reading only; no reply or event is
 * checked.
 */
package com.ValneNix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's start: HighLevelApplication and MainActivity under Robolectric, then, playing the Dart
 * side's part, a few calls through the plugin's channel, printing each reply and event. Surefire
 * runs it only when named: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("started " + RuntimeEnvironment.getApplication().getClass().getSimpleName()
                + " and " + activity.getLocalClassName());
        DartSide dart = new DartSide(activity);
        HashMap<String, Object> options = new HashMap<>(Map.of("accessToken", "example-token",
                "to", "+15550100", "icon", "ic_call", "params", new HashMap<>(Map.of("displayName", "Ann"))));
        Object[][] calls = {
                {"getAvailableAudioDevices", null},
                {"makeCall", new HashMap<>(Map.of("connectOptions", options))},
                {"toggleMute", null},
                {"getMuteState", null},
                {"pressKey", new HashMap<>(Map.of("digit", "1"))},
                {"endCall", null},
        };
        // Each row is a method name and its arguments, with null for none.
        for (Object[] call : calls) {
            // Events that arrived before this call are skipped by index. The sublist is taken
            // after the reply, when DartSide.call has already idled the looper.
            int seen = dart.events.size();
            System.out.println("-> " + call[0] + (call[1] == null ? "" : " " + call[1]));
            System.out.println("<- " + dart.call((String) call[0], call[1]));
            for (Map<String, Object> event : dart.events.subList(seen, dart.events.size())) {
                System.out.println("   event " + event);
            }
        }
    }
}
