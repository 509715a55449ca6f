// Stand-in for the Twilio Voice SDK's PcmuCodec (the SDK needs its native library and Twilio's cloud).
package com.twilio.voice;

public class PcmuCodec extends AudioCodec {
}
