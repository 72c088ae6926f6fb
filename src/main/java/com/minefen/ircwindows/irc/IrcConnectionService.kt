/*
 * Keeps a foreground service running behind an ongoing notification and, while it lives, opens a
 * separate window for each new query buffer that ConnectionManager announces. onCreate registers
 * the notification channel before calling startForeground, because the notification names that
 * channel. The collector runs on lifecycleScope, so it stops when the service is destroyed.
 */
package com.minefen.ircwindows.irc

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope

import com.minefen.ircwindows.ChannelWindowActivity
import com.minefen.ircwindows.MainActivity
import com.minefen.ircwindows.R

import kotlinx.coroutines.launch

class IrcConnectionService : LifecycleService() {

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        startForeground(NOTIFICATION_ID, buildNotification())

        // ConnectionManager emits a BufferKey on each new query/PM. We
        // open the matching per-buffer window for it.
        lifecycleScope.launch {
            ConnectionManager.newQueryBuffers.collect { key ->
                val intent = Intent(this@IrcConnectionService, ChannelWindowActivity::class.java).apply {
                    putExtra(ChannelWindowActivity.EXTRA_SERVER_ID, key.serverId)
                    putExtra(ChannelWindowActivity.EXTRA_CHANNEL_NAME, key.name)
                    // NEW_TASK is needed because a service has no activity task to start into;
                    // MULTIPLE_TASK with NEW_DOCUMENT gives each buffer its own task, so two
                    // queries open as two windows.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                }
                startActivity(intent)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // START_STICKY asks the system to recreate the service after it is killed; the intent may
        // then be null, which is harmless since it is not read here.
        return START_STICKY
    }

    private fun buildNotification(): Notification {
        // Tapping the notification opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("wIRC")
            .setContentText("Connected")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }

    private fun createNotificationChannel() {
        // IMPORTANCE_LOW keeps the ongoing notification silent.
        val channel = NotificationChannel(
            CHANNEL_ID, "IRC connection",
            NotificationManager.IMPORTANCE_LOW
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    companion object {
        const val CHANNEL_ID = "irc_connection"
        const val NOTIFICATION_ID = 1001
    }
}
