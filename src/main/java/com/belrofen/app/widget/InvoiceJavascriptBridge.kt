/*
 * Receives invoice JSON from the page's JavaScript in a WebView, checks that the current page is
 * one of two https hosts, then parses and filters the invoices. It saves them as the widget
 * snapshot, redraws the widgets and notifies about the first invoice missing from the previous
 * snapshot. The previous snapshot has to be read before saving, because saving overwrites it.
 */
package com.belrofen.app.widget

import android.content.Context
import android.net.Uri
import android.webkit.JavascriptInterface
import android.widget.Toast
import org.json.JSONObject

class InvoiceJavascriptBridge(private val context: Context) {
    // URL of the page in the WebView's main frame, set as each page starts loading.
    @Volatile var pageUrl: String? = null

    /**
     * The WebView calls this on its own background thread, not the main thread, which is why
     * pageUrl is read here as a volatile field.
     */
    @JavascriptInterface
    fun submitInvoices(payload: String) {
        // Only the client area's own pages may save invoices, not third-party or hosting pages.
        val page = pageUrl?.let { Uri.parse(it) }
        if (page?.scheme != "https" || (page.host != "my.carrier.example" && page.host != "dash.carrier.example")) return
        try {
            // Malformed JSON throws here and ends in the catch below, leaving the stored snapshot
            // unchanged.
            val root = JSONObject(payload)
            val invoices = root.optJSONArray("invoices") ?: return
            // An empty or missing array returns without saving, so the widget keeps its old rows.
            if (invoices.length() == 0) return
            val parsed = mutableListOf<InvoiceWidgetRepository.InvoiceInfo>()
            for (i in 0 until invoices.length()) {
                val item = invoices.optJSONObject(i) ?: continue
                val number = item.optString("number")
                // optString yields "" for a missing key, so entries without a number are dropped
                // along with non-object entries.
                if (number.isBlank()) continue
                parsed += InvoiceWidgetRepository.InvoiceInfo(
                    number = number,
                    date = item.optString("date"),
                    amount = item.optString("amount"),
                    status = item.optString("status")
                )
            }
            if (parsed.isEmpty()) return
            // Read before saveSnapshot replaces it; read afterwards, findNewInvoices would compare
            // the snapshot with itself and find nothing.
            val previous = InvoiceWidgetRepository.getSnapshot(context)
            // Keep only invoices whose status mentions payment (paid or unpaid), at most three,
            // matching the widget's three rows.
            val filteredParsed = parsed.filter { invoice ->
                val normalizedStatus = invoice.status.lowercase()
                // The filter runs before take(3), so the first three matching invoices are kept
                // even when earlier ones don't match; if none match, an empty snapshot is still
                // saved.
                normalizedStatus.contains("plăt") || normalizedStatus.contains("nepl")
            }.take(3)
            // When updatedAt is missing or not a number, the current time is used.
            val updatedAt = root.optLong("updatedAt", System.currentTimeMillis())
            val snapshot = InvoiceWidgetRepository.InvoiceSnapshot(updatedAt, filteredParsed)
            InvoiceWidgetRepository.saveSnapshot(context, snapshot)
            InvoicesWidgetUpdater.updateAll(context)

            val newInvoices = InvoiceWidgetRepository.findNewInvoices(previous, snapshot)
            if (newInvoices.isNotEmpty()) {
                // Only one notification is sent, for the first new invoice in list order; with no
                // stored snapshot, every saved invoice counts as new.
                InvoiceNotificationManager.notifyNewInvoice(context, newInvoices.first())
            }
        } catch (error: Throwable) {
            // This catch also covers failures in saving, widget redraw and notification, not only
            // parsing.
            Toast.makeText(context, "Eroare la salvarea facturilor", Toast.LENGTH_SHORT).show()
        }
    }
}
