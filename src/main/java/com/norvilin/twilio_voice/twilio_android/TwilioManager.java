/*
 * Wraps CallController for the plugin's call actions and adds the notification that MicService
 * shows. The constructor builds the controller from the platform objects it is given. connect
 * turns the params into strings, stores a fresh notification in NotificationHolder and only then
 * hands the call to the controller. The other call methods pass straight through to the
 * controller, and a name given to setIconName is used from the next connect on.
 */
package com.norvilin.twilio_voice.twilio_android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.PowerManager;

import com.twilio.audioswitch.AudioSwitch;

import java.util.HashMap;
import java.util.Map;

import voice.plugin.EventChannelBase;

/**
 * Runs the plugin's calls through CallController, and owns the ongoing-call notification that
 * MicService shows while a call lives.
 */
public final class TwilioManager {

    private static final String CHANNEL_ID = "ongoing_call";

    private final Context context;
    private final NotificationManager notificationManager;
    private final CallController callController;
    /**
     * Name of the app drawable used as the notification's small icon; null keeps the default.
     */
    private String iconName;

    public TwilioManager(Context context, Activity activity, PowerManager.WakeLock wakeLock, AudioSwitch audioSwitch, NotificationManager notificationManager, EventChannelBase listener) {
        this.context = context;
        this.notificationManager = notificationManager;
        this.callController = new CallController(context, activity, wakeLock, audioSwitch, listener);
    }

    public final void setIconName(String iconName) {
        this.iconName = iconName;
    }

    /**
     * Places a call to "to", which is passed among the call's params. Returns the call's sid.
     */
    public final String connect(String to, String accessToken, Map<String, Object> params) {
        // Each param value goes through String.valueOf, so a null value becomes the text null and
        // 3 becomes "3"; a null params map adds nothing.
        HashMap<String, String> callParams = new HashMap<>();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                callParams.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        // This is put last, so the to argument always replaces any to key inside params. Example:
        // params {displayName: Ann, to: x} with to +15550100 give {displayName: Ann, to:
        // +15550100}.
        callParams.put("to", to);
        // The notification is stored before the controller places the call. MicService reads the
        // holder when it starts, so it finds the notification for this call.
        NotificationHolder.instance.setNotification(buildNotification(to));
        return callController.connect(accessToken, callParams);
    }

    private Notification buildNotification(String to) {
        // The channel is created on every connect; creating a channel whose id already exists does
        // not add a second one.
        notificationManager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Calls", NotificationManager.IMPORTANCE_LOW));
        // getIdentifier gives 0 when no drawable has that name, and a null name skips the lookup.
        // Both cases fall back to the platform's outgoing-call icon. Example: ic_call gives the
        // app's R.drawable.ic_call.
        int icon = iconName == null ? 0
                : context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        // setOngoing keeps the user from swiping the notification away while the call lives.
        return new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.sym_call_outgoing)
                .setContentTitle("Ongoing call")
                .setContentText(to)
                .setOngoing(true)
                .build();
    }

    /**
     * Returns the sid of the call that was ended, or null when there was none.
     */
    public final String endCall() {
        return callController.disconnect();
    }

    public final boolean isMuted() {
        return callController.isMuted();
    }

    public final boolean toggleMute() {
        return callController.toggleMute();
    }

    public final boolean isOnHold() {
        return callController.isOnHold();
    }

    public final boolean toggleHold() {
        return callController.toggleHold();
    }

    public final void sendDigits(String digits) {
        callController.sendDigits(digits);
    }
}
