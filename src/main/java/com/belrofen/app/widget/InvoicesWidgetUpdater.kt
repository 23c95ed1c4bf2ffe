/*
 * Redraws every placed invoice widget from the stored snapshot, showing up to three invoice rows,
 * a relative last-updated time and a tap target that opens MainActivity with the invoices page
 * URL. updateAll looks up the widget ids registered for InvoicesWidgetProvider and calls
 * updateWidget for each one. updateWidget reads the snapshot itself, so it shows new data only if
 * it runs after the snapshot is saved.
 */
package com.belrofen.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import android.widget.RemoteViews
import com.belrofen.app.MainActivity
import com.belrofen.app.R

object InvoicesWidgetUpdater {

    fun updateAll(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        // When no widget is placed the array is empty and nothing is redrawn.
        val ids = manager.getAppWidgetIds(ComponentName(context, InvoicesWidgetProvider::class.java))
        ids.forEach { updateWidget(context, it) }
    }

    fun updateWidget(context: Context, appWidgetId: Int) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val views = RemoteViews(context.packageName, R.layout.widget_invoices)

        val snapshot = InvoiceWidgetRepository.getSnapshot(context)
        // A null snapshot gives three placeholder rows and the "never" timestamp text.
        val invoices = snapshot?.invoices ?: emptyList()

        // Rows past the end of the list get the placeholder, and invoices after the third are
        // never shown.
        views.setTextViewText(R.id.tvInvoice1, formatInvoice(invoices.getOrNull(0), context.getString(R.string.widget_invoice_placeholder)))
        views.setTextViewText(R.id.tvInvoice2, formatInvoice(invoices.getOrNull(1), context.getString(R.string.widget_invoice_placeholder)))
        views.setTextViewText(R.id.tvInvoice3, formatInvoice(invoices.getOrNull(2), context.getString(R.string.widget_invoice_placeholder)))

        val updatedAt = snapshot?.updatedAt ?: 0L
        // The result is relative to now, with minutes as the smallest unit; an updatedAt in the
        // future, which the page can send, yields a future-tense span.
        val timestampText = if (updatedAt > 0) {
            DateUtils.getRelativeTimeSpanString(
                updatedAt,
                System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS
            ).toString()
        } else {
            context.getString(R.string.widget_last_checked_never)
        }
        views.setTextViewText(R.id.tvInvoicesUpdated, timestampText)

        val targetUrl = "https://my.carrier.example/invoices/my-invoices"
        val intent = Intent(context, MainActivity::class.java).apply {
            putExtra("target_url", targetUrl)
        }
        // Using appWidgetId as the request code keeps one PendingIntent per widget, and
        // FLAG_UPDATE_CURRENT replaces its extras on each redraw; Android 12 and later require a
        // mutability flag.
        val pendingIntent = PendingIntent.getActivity(
            context,
            appWidgetId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.btnOpenInvoices, pendingIntent)
        // The button and the whole widget root open the same target.
        views.setOnClickPendingIntent(R.id.widgetInvoicesRoot, pendingIntent)

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    private fun formatInvoice(invoice: InvoiceWidgetRepository.InvoiceInfo?, placeholder: String): String {
        if (invoice == null) return placeholder
        // Blank fields are dropped so no stray separators appear: number "F1", amount "" and
        // status "S" give "F1 · S", and an invoice with all three blank shows an empty row, not
        // the placeholder.
        return listOf(invoice.number, invoice.amount, invoice.status).filter { it.isNotBlank() }.joinToString(" · ")
    }
}
