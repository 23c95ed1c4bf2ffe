/*
 * Keeps a log of posted notifications as a single JSON array string in private preferences.
 * addEntry reads the whole array, appends one object and writes the string back.
 */
package com.belrofen.app.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every notification the app posts, appended to one JSON list in private preferences.
 */
object NotificationHistoryRepository {
    private const val PREF_NAME = "notification_history_prefs"
    private const val KEY_ENTRIES = "entries"

    data class Entry(
        val title: String,
        val body: String,
        val timestamp: Long
    )

    fun addEntry(context: Context, entry: Entry) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        /**
         * A missing value is treated as an empty array. Nothing here trims the list, so it grows
         * by one object per call.
         */
        val entries = JSONArray(prefs.getString(KEY_ENTRIES, null) ?: "[]")
        entries.put(
            JSONObject()
                .put("title", entry.title)
                .put("body", entry.body)
                .put("timestamp", entry.timestamp)
        )
        /**
         * apply saves the new string in the background. The next read in this process already sees
         * the appended entry.
         */
        prefs.edit().putString(KEY_ENTRIES, entries.toString()).apply()
    }
}
