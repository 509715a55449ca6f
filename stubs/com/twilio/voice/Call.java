// Stand-in for the Twilio Voice SDK's Call (the SDK needs its native library and Twilio's cloud).
// A call reports ringing, then connected, on the main looper; an empty access token fails to
// connect. The network* methods let a test play the network's part.
package com.twilio.voice;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class Call {
    private final String sid = "CA" + UUID.randomUUID().toString().replace("-", "");
    private final ConnectOptions connectOptions;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final StringBuilder sentDigits = new StringBuilder();
    private Set<CallQualityWarning> warnings = new HashSet<>();
    private boolean muted;
    private boolean onHold;
    private boolean ended;

    Call(ConnectOptions connectOptions, Listener listener) {
        this.connectOptions = connectOptions;
        this.listener = listener;
    }

    void start() {
        String token = connectOptions.getAccessToken();
        if (token == null || token.isEmpty()) {
            ended = true;
            handler.post(() -> listener.onConnectFailure(this, new CallException(20101, "Invalid access token")));
            return;
        }
        // Ringing and connected are posted at once with no signalling, while the SDK reports them
        // only as Twilio's network answers.
        handler.post(() -> {
            if (!ended) {
                listener.onRinging(this);
            }
        });
        handler.post(() -> {
            if (!ended) {
                listener.onConnected(this);
            }
        });
    }

    public String getSid() {
        return sid;
    }

    public String getFrom() {
        return null;
    }

    public ConnectOptions getConnectOptions() {
        return connectOptions;
    }

    /**
     * Only the flag changes here, while the SDK also stops sending microphone audio.
     */
    public void mute(boolean mute) {
        muted = mute;
    }

    public boolean isMuted() {
        return muted;
    }

    public void hold(boolean hold) {
        onHold = hold;
    }

    public boolean isOnHold() {
        return onHold;
    }

    /**
     * Digits are only recorded for getSentDigits, while the SDK plays them into the call as DTMF
     * tones.
     */
    public void sendDigits(String digits) {
        sentDigits.append(digits);
    }

    public String getSentDigits() {
        return sentDigits.toString();
    }

    public void disconnect() {
        if (!ended) {
            ended = true;
            handler.post(() -> listener.onDisconnected(this, null));
        }
    }

    public void networkReconnecting(CallException cause) {
        listener.onReconnecting(this, cause);
    }

    public void networkReconnected() {
        listener.onReconnected(this);
    }

    public void networkQualityWarnings(Set<CallQualityWarning> current) {
        Set<CallQualityWarning> previous = warnings;
        warnings = new HashSet<>(current);
        listener.onCallQualityWarningsChanged(this, warnings, previous);
    }

    public enum CallQualityWarning {
        WARN_HIGH_RTT,
        WARN_HIGH_JITTER,
        WARN_HIGH_PACKET_LOSS,
        WARN_LOW_MOS,
        WARN_CONSTANT_AUDIO_IN_LEVEL
    }

    public interface Listener {
        void onConnectFailure(Call call, CallException callException);

        void onRinging(Call call);

        void onConnected(Call call);

        void onReconnecting(Call call, CallException callException);

        void onReconnected(Call call);

        void onDisconnected(Call call, CallException callException);

        void onCallQualityWarningsChanged(Call call, Set<CallQualityWarning> currentWarnings, Set<CallQualityWarning> previousWarnings);
    }
}
