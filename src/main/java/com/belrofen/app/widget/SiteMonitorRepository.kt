/*
 * Stores each home-screen widget's monitor settings and its last check result in one private
 * SharedPreferences file. Each value is kept as a JSON string under a key made of a prefix plus
 * the widget id. Settings and status live under separate keys, so each can be saved on its own,
 * and removeWidget clears both in one edit. Every read returns null instead of throwing when a key
 * is missing or its JSON cannot be parsed. getAllWidgetConfigs rebuilds the full id-to-settings
 * map by scanning every stored key.
 */
package com.belrofen.app.widget

import android.content.Context

import org.json.JSONObject

object SiteMonitorRepository {
    private const val PREF_NAME = "site_monitor_prefs"
    private const val KEY_CONFIG_PREFIX = "config_"
    private const val KEY_STATUS_PREFIX = "status_"

    data class SiteMonitorConfig(
        val url: String,
        val wifiOnly: Boolean
    )

    data class SiteMonitorStatus(
        val isOnline: Boolean,
        val lastChecked: Long,
        val latencyMs: Long?,
        val statusCode: Int?,
        val consecutiveFailures: Int,
        val title: String?,
        val faviconPath: String?,
        val lastNotificationTimestamp: Long?
    )

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun saveWidgetConfig(context: Context, appWidgetId: Int, config: SiteMonitorConfig) {
        val json = JSONObject()
            .put("url", config.url)
            .put("wifiOnly", config.wifiOnly)
        /**
         * apply writes to disk in the background, but the in-memory value is visible at once to
         * later reads in the same process.
         */
        prefs(context).edit().putString(KEY_CONFIG_PREFIX + appWidgetId, json.toString()).apply()
    }

    fun getWidgetConfig(context: Context, appWidgetId: Int): SiteMonitorConfig? {
        val saved = prefs(context).getString(KEY_CONFIG_PREFIX + appWidgetId, null) ?: return null
        // getString throws when "url" is missing, and runCatching turns that, or any malformed
        // JSON, into null. A missing "wifiOnly" just falls back to false.
        return runCatching {
            val obj = JSONObject(saved)
            SiteMonitorConfig(
                url = obj.getString("url"),
                wifiOnly = obj.optBoolean("wifiOnly", false)
            )
        }.getOrNull()
    }

    fun removeWidget(context: Context, appWidgetId: Int) {
        prefs(context).edit()
            .remove(KEY_CONFIG_PREFIX + appWidgetId)
            .remove(KEY_STATUS_PREFIX + appWidgetId)
            .apply()
    }

    fun getAllWidgetConfigs(context: Context): Map<Int, SiteMonitorConfig> {
        // Scans every stored key. For example, "config_7", "status_7" and "config_x" give only the
        // entry for widget 7.
        val entries = prefs(context).all.mapNotNull { (key, value) ->
            if (!key.startsWith(KEY_CONFIG_PREFIX) || value !is String) return@mapNotNull null
            // A suffix that isn't an integer, such as "config_x", is skipped here.
            val id = key.removePrefix(KEY_CONFIG_PREFIX).toIntOrNull() ?: return@mapNotNull null
            // Parses the same way as getWidgetConfig, so an entry with broken JSON or no url is
            // dropped instead of failing the whole scan.
            val config = runCatching {
                val obj = JSONObject(value)
                SiteMonitorConfig(
                    url = obj.getString("url"),
                    wifiOnly = obj.optBoolean("wifiOnly", false)
                )
            }.getOrNull() ?: return@mapNotNull null
            id to config
        }
        // If two keys parse to the same id, for example "config_07" and "config_7", toMap keeps
        // whichever came last.
        return entries.toMap()
    }

    fun saveStatus(context: Context, appWidgetId: Int, status: SiteMonitorStatus) {
        val json = JSONObject()
            .put("isOnline", status.isOnline)
            .put("lastChecked", status.lastChecked)
            .put("latencyMs", status.latencyMs ?: JSONObject.NULL)
            .put("statusCode", status.statusCode ?: JSONObject.NULL)
            .put("consecutiveFailures", status.consecutiveFailures)
            .put("title", status.title ?: JSONObject.NULL)
            .put("faviconPath", status.faviconPath ?: JSONObject.NULL)
            .put("lastNotificationTimestamp", status.lastNotificationTimestamp ?: JSONObject.NULL)
        prefs(context).edit().putString(KEY_STATUS_PREFIX + appWidgetId, json.toString()).apply()
    }

    fun getStatus(context: Context, appWidgetId: Int): SiteMonitorStatus? {
        val saved = prefs(context).getString(KEY_STATUS_PREFIX + appWidgetId, null) ?: return null
        return runCatching {
            val obj = JSONObject(saved)
            SiteMonitorStatus(
                isOnline = obj.optBoolean("isOnline", false),
                lastChecked = obj.optLong("lastChecked", 0L),
                latencyMs = if (obj.isNull("latencyMs")) null else obj.optLong("latencyMs"),
                statusCode = if (obj.isNull("statusCode")) null else obj.optInt("statusCode"),
                consecutiveFailures = obj.optInt("consecutiveFailures", 0),
                title = if (obj.isNull("title")) null else obj.optString("title"),
                faviconPath = if (obj.isNull("faviconPath")) null else obj.optString("faviconPath"),
                lastNotificationTimestamp = if (obj.isNull("lastNotificationTimestamp")) null else obj.optLong("lastNotificationTimestamp")
            )
        }.getOrNull()
    }
}
