/*
 * Keeps the app in the foreground while recording. Each start posts a low-importance ongoing
 * notification on its own channel.
 */
package com.gardebex.phonecam

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder

class RecordingKeepAliveService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel("phonecam_recording", "PhoneCam recording", NotificationManager.IMPORTANCE_LOW)
        manager?.createNotificationChannel(channel)
        startForeground(1, Notification.Builder(this, channel.id)
            .setSmallIcon(android.R.drawable.presence_video_online).setContentTitle("PhoneCam recording")
            .setContentText("Local recording continues if Director disconnects.").build())
        // START_STICKY asks the system to recreate the service after it is killed, which posts the
        // notification again.
        return START_STICKY
    }
}
