// Stand-in for the Twilio Voice SDK's Voice (the SDK needs its native library and Twilio's cloud):
// connect places a Call that plays out on the main looper without a network.
package com.twilio.voice;

import android.content.Context;

public class Voice {
    private static Call lastCall;

    /**
     * The context goes unused here, unlike in the SDK.
     */
    public static Call connect(Context context, ConnectOptions options, Call.Listener listener) {
        lastCall = new Call(options, listener);
        lastCall.start();
        return lastCall;
    }

    /** The call placed last, so that a test can play the network's part. */
    public static Call getLastCall() {
        return lastCall;
    }
}
