// Stand-in for the Twilio Voice SDK's OpusCodec (the SDK needs its native library and Twilio's cloud).
package com.twilio.voice;

public class OpusCodec extends AudioCodec {
}
