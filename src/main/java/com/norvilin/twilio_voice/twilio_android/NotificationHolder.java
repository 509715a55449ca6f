package com.norvilin.twilio_voice.twilio_android;

import android.app.Notification;

public final class NotificationHolder {
    /**
     * Process-wide holder; the notification is static, so all users share one value, which is null
     * until set.
     */
    public static final NotificationHolder instance = new NotificationHolder();

    private static Notification notification;

    private NotificationHolder() {
    }

    public final Notification getNotification() {
        return notification;
    }

    public final void setNotification(Notification notification) {
        NotificationHolder.notification = notification;
    }
}
