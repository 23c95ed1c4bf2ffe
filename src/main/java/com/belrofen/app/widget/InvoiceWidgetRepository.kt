/*
 * Keeps a single invoice snapshot as one JSON string in app-private SharedPreferences, reads it
 * back and compares two snapshots by invoice number. Each save replaces the whole snapshot under
 * one key. The bridge reads the snapshot before saving in order to detect new invoices, and the
 * widget updater reads it on every redraw.
 */
package com.belrofen.app.widget

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object InvoiceWidgetRepository {

    private const val PREF_NAME = "invoice_widget_prefs"
    private const val KEY_SNAPSHOT = "snapshot"

    data class InvoiceInfo(
        val number: String,
        val date: String,
        val amount: String,
        val status: String
    )

    data class InvoiceSnapshot(
        val updatedAt: Long,
        val invoices: List<InvoiceInfo>
    )

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun saveSnapshot(context: Context, snapshot: InvoiceSnapshot) {
        val json = JSONObject()
        json.put("updatedAt", snapshot.updatedAt)
        val array = JSONArray()
        for (invoice in snapshot.invoices) {
            val item = JSONObject()
            item.put("number", invoice.number)
            item.put("date", invoice.date)
            item.put("amount", invoice.amount)
            item.put("status", invoice.status)
            array.put(item)
        }
        json.put("invoices", array)
        /**
         * apply() writes to disk asynchronously but updates the in-memory value at once, so a
         * getSnapshot right after, as in the widget redraw, sees the new data.
         */
        prefs(context).edit().putString(KEY_SNAPSHOT, json.toString()).apply()
    }

    fun getSnapshot(context: Context): InvoiceSnapshot? {
        val raw = prefs(context).getString(KEY_SNAPSHOT, null) ?: return null
        // Stored JSON that can't be parsed yields null, which callers treat as no snapshot.
        return runCatching {
            val json = JSONObject(raw)
            val invoices = json.optJSONArray("invoices") ?: JSONArray()
            val list = mutableListOf<InvoiceInfo>()
            for (i in 0 until invoices.length()) {
                // Unlike the bridge's parsing, entries with a blank number are kept here.
                val item = invoices.optJSONObject(i) ?: continue
                list += InvoiceInfo(
                    number = item.optString("number"),
                    date = item.optString("date"),
                    amount = item.optString("amount"),
                    status = item.optString("status")
                )
            }
            // A missing updatedAt becomes 0, which the widget shows as never checked.
            InvoiceSnapshot(updatedAt = json.optLong("updatedAt", 0L), invoices = list)
        }.getOrNull()
    }

    fun findNewInvoices(prev: InvoiceSnapshot?, current: InvoiceSnapshot): List<InvoiceInfo> {
        if (prev == null) return current.invoices
        val previousNumbers = prev.invoices.map { it.number }.toSet()
        // Example: previous {A, B}, current {B, C} gives [C]; the match is by number only, so a
        // changed status on an existing number doesn't count as new.
        return current.invoices.filter { it.number.isNotBlank() && !previousNumbers.contains(it.number) }
    }
}
