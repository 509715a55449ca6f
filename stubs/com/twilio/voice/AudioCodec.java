// Stand-in for the Twilio Voice SDK's AudioCodec (the SDK needs its native library and Twilio's cloud).
package com.twilio.voice;

public abstract class AudioCodec {
}
