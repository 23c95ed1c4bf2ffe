/*
 * Posts a "new invoice" notification and records the same title and text in the notification
 * history. The channel is created before every post, because from Android 8 a notification on a
 * channel that doesn't exist is not shown. Creating a channel that already exists only refreshes
 * its name and description.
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

object InvoiceNotificationManager {

    private const val CHANNEL_ID = "invoice_updates"
    private const val CHANNEL_NAME = "Facturi noi"
    private const val CHANNEL_DESC = "Notificări pentru facturi emise"
    /**
     * A fixed id means each new notification replaces any earlier one still on screen.
     */
    private const val NOTIFICATION_ID = 5001

    fun notifyNewInvoice(context: Context, invoice: InvoiceWidgetRepository.InvoiceInfo) {
        ensureChannel(context)
        // For example, number "F12", amount "30" and status "S" give "Factura F12 - 30 (S)".
        val text = "Factura ${invoice.number} - ${invoice.amount} (${invoice.status})"
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_warning)
            .setContentTitle("Factură nouă")
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()

        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        // The history entry is written whether or not the system actually displays the
        // notification.
        NotificationHistoryRepository.addEntry(
            context,
            NotificationHistoryRepository.Entry(
                "Factură nouă",
                text,
                System.currentTimeMillis()
            )
        )
    }

    private fun ensureChannel(context: Context) {
        // Notification channels exist only from API 26; on older versions the builder's priority
        // applies instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = CHANNEL_DESC
        }
        val manager = context.getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(channel)
    }
}
