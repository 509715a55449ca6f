/*
 * Keeps the app in the foreground while a call runs. start asks the system for a foreground
 * service, and onStartCommand then posts whatever notification NotificationHolder holds at that
 * moment, so that notification must be set before start. stop ends the service and removes its
 * notification.
 */
package com.norvilin.twilio_voice.twilio_android

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.content.ContextCompat

/**
 * Foreground service (microphone) that shows NotificationHolder's call notification while a call
 * lives.
 */
class MicService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = NotificationHolder.instance.notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // Not sticky, so if the system kills the service it is not recreated until start is called
        // again.
        return START_NOT_STICKY
    }

    companion object {
        private const val NOTIFICATION_ID = 1

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, MicService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, MicService::class.java))
        }
    }
}
