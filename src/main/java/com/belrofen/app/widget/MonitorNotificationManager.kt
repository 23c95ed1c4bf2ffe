/*
 * Posts a high-priority "site unavailable" alert for a monitored widget and records the same text
 * in the notification history. notifySiteDown first makes sure the notification channel exists. It
 * then picks one of two messages depending on whether a latency value was given, and posts the
 * notification using the widget id as the notification id. Last, it appends a history entry
 * stamped with the current time.
 */
package com.belrofen.app.widget

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.belrofen.app.R
import com.belrofen.app.data.NotificationHistoryRepository

object MonitorNotificationManager {
    private const val CHANNEL_ID = "site_monitor_alerts"
    private const val CHANNEL_NAME = "Monitorizare site-uri"
    private const val CHANNEL_DESC = "Notificări când un site monitorizat este offline"

    fun notifySiteDown(context: Context, widgetId: Int, url: String, latency: Long?) {
        ensureChannel(context)
        val message = buildString {
            // A non-null latency means the site answered too slowly, so the text quotes it, e.g.
            // 3200 gives "(latență > 3200ms)". Null means no answer at all, so the text only says
            // the site seems offline.
            if (latency != null) {
                append("$url nu răspunde (latență > ${latency}ms)")
            } else {
                append("$url pare offline.")
            }
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_warning)
            .setContentTitle("Site indisponibil")
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
        val notificationManager = NotificationManagerCompat.from(context)
        // Android replaces a shown notification that has the same id, so each widget keeps at most
        // one visible alert and a newer one overwrites it.
        notificationManager.notify(widgetId, notification.build())
        NotificationHistoryRepository.addEntry(
            context,
            NotificationHistoryRepository.Entry(
                title = "Site indisponibil",
                body = message,
                timestamp = System.currentTimeMillis()
            )
        )
    }

    private fun ensureChannel(context: Context) {
        // Notification channels exist only from Android O onward. Older versions skip this step
        // and take priority from the builder's setPriority instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
            channel.description = CHANNEL_DESC
            val systemManager = context.getSystemService(NotificationManager::class.java)
            // getSystemService may return null here, and the safe call then simply skips channel
            // creation.
            systemManager?.createNotificationChannel(channel)
        }
    }
}
