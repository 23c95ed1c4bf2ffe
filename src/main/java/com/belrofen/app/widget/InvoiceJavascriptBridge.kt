package com.belrofen.app.widget

import android.content.Context
import android.webkit.JavascriptInterface
import android.widget.Toast
import org.json.JSONObject

class InvoiceJavascriptBridge(private val context: Context) {

    @JavascriptInterface
    fun submitInvoices(payload: String) {
        try {
            val root = JSONObject(payload)
            val invoices = root.optJSONArray("invoices") ?: return
            if (invoices.length() == 0) return
            val parsed = mutableListOf<InvoiceWidgetRepository.InvoiceInfo>()
            for (i in 0 until invoices.length()) {
                val item = invoices.optJSONObject(i) ?: continue
                val number = item.optString("number")
                if (number.isBlank()) continue
                parsed += InvoiceWidgetRepository.InvoiceInfo(
                    number = number,
                    date = item.optString("date"),
                    amount = item.optString("amount"),
                    status = item.optString("status")
                )
                // At most three entries are kept, matching the widget's three rows. The cap
                // applies before the status filter, so fewer than three may be saved.
                if (parsed.size == 3) break
            }
            if (parsed.isEmpty()) return
            // Read before saving, so the comparison below runs against the old list.
            val previous = InvoiceWidgetRepository.getSnapshot(context)
            // Keep only invoices whose status mentions payment (paid or unpaid)
            val filteredParsed = parsed.filter { invoice ->
                val normalizedStatus = invoice.status.lowercase()
                normalizedStatus.contains("plăt") || normalizedStatus.contains("nepl")
            }
            // If the payload has no timestamp, the time of receipt is used.
            val updatedAt = root.optLong("updatedAt", System.currentTimeMillis())
            val snapshot = InvoiceWidgetRepository.InvoiceSnapshot(updatedAt, filteredParsed)
            InvoiceWidgetRepository.saveSnapshot(context, snapshot)
            InvoicesWidgetUpdater.updateAll(context)

            val newInvoices = InvoiceWidgetRepository.hasNewInvoices(previous, snapshot)
            if (newInvoices.isNotEmpty()) {
                InvoiceNotificationManager.notifyNewInvoice(context, newInvoices.first())
            }
        } catch (error: Throwable) {
            // This also catches failures from saving, the widget refresh and the notification. In
            // every case only a toast is shown.
            Toast.makeText(context, "Eroare la salvarea facturilor", Toast.LENGTH_SHORT).show()
        }
    }
}
