/*
 * Builds the RemoteViews for one home-screen widget from the stored config and last status read
 * via SiteMonitorRepository, then hands them to AppWidgetManager. Without a config it shows a
 * not-configured placeholder. Otherwise it derives the title, status label and colour, latency
 * text, relative last-check time and favicon, each with its own fallback when no status exists
 * yet. Both click targets are wired on every call whatever the config state, and updateAll simply
 * repeats this per widget ID.
 */
package com.belrofen.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.text.format.DateUtils
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.belrofen.app.MainActivity
import com.belrofen.app.R

/**
 * Aktualisiert den Inhalt einer einzelnen Widget-Instanz anhand der aktuellen Status-Daten.
 */
object SiteMonitorWidgetUpdater {

    /**
     * Offset für den Request-Code des Refresh-Buttons, der pro Widget-ID addiert wird.
     */
    private const val REFRESH_REQUEST_CODE_OFFSET = 2000

    /**
     * Lädt Daten für das angegebene Widget, baut die [RemoteViews] auf und schickt sie an den AppWidgetManager.
     */
    fun updateWidget(context: Context, appWidgetId: Int) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val views = RemoteViews(context.packageName, R.layout.widget_site_monitor)

        val config = SiteMonitorRepository.getWidgetConfig(context, appWidgetId)
        val status = SiteMonitorRepository.getStatus(context, appWidgetId)

        // A missing config means the widget was never set up, so the text fields get placeholder
        // strings or empty text and the icon gets the placeholder drawable.
        if (config == null) {
            views.setTextViewText(R.id.tvSiteTitle, context.getString(R.string.widget_site_not_configured))
            views.setTextViewText(R.id.tvStatus, context.getString(R.string.widget_tap_to_configure))
            views.setTextViewText(R.id.tvLatency, "")
            views.setTextViewText(R.id.tvUrl, "")
            views.setImageViewResource(R.id.ivFavicon, R.drawable.ic_website_placeholder)
        } else {
            // A null or blank fetched title falls back to the configured URL, e.g. a title of "  "
            // shows config.url instead.
            val title = status?.title?.takeIf { it.isNotBlank() } ?: config.url
            views.setTextViewText(R.id.tvSiteTitle, title)
            views.setTextViewText(R.id.tvUrl, config.url)

            // A null status means no check has been stored yet, so it shows as pending in gray
            // rather than as up or down.
            val statusLabel = when {
                status == null -> context.getString(R.string.widget_status_pending)
                status.isOnline -> context.getString(R.string.widget_status_up)
                else -> context.getString(R.string.widget_status_down)
            }
            val statusColor = when {
                status == null -> R.color.gray_medium
                status.isOnline -> R.color.widgetStatusOk
                else -> R.color.widgetStatusDown
            }
            views.setTextColor(R.id.tvStatus, ContextCompat.getColor(context, statusColor))
            views.setTextViewText(R.id.tvStatus, statusLabel)

            val latencyLabel = when {
                status == null -> context.getString(R.string.widget_latency_waiting)
                // Offline is checked before latency, so an offline status shows the failure count
                // even if latencyMs is set, e.g. 3 consecutive failures are formatted into the
                // error string.
                !status.isOnline -> context.getString(R.string.widget_latency_error, status.consecutiveFailures)
                status.latencyMs != null -> context.getString(R.string.widget_latency_ms, status.latencyMs)
                else -> context.getString(R.string.widget_latency_unknown)
            }

            // A lastChecked of 0 or less counts as never checked; otherwise it is rendered
            // relative to the current time at minute granularity.
            val lastChecked = status
                ?.lastChecked
                ?.takeIf { it > 0 }
                ?.let {
                    DateUtils.getRelativeTimeSpanString(it, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
                }
                ?: context.getString(R.string.widget_last_checked_never)

            views.setTextViewText(R.id.tvLatency, latencyLabel)
            views.setTextViewText(R.id.tvLastChecked, lastChecked)

            // decodeFile yields null when the file is missing or cannot be decoded, which falls
            // through to the placeholder icon.
            val favicon = status?.faviconPath?.let { path ->
                BitmapFactory.decodeFile(path)
            }
            if (favicon != null) {
                views.setImageViewBitmap(R.id.ivFavicon, favicon)
            } else {
                views.setImageViewResource(R.id.ivFavicon, R.drawable.ic_website_placeholder)
            }
        }

        // Refresh-Button: sendet Broadcast mit Widget-ID an den Provider
        val refreshIntent = Intent(context, SiteMonitorWidgetProvider::class.java).apply {
            action = SiteMonitorWidgetProvider.ACTION_REFRESH
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        // Extras do not count when PendingIntents are matched, so the per-widget request code
        // keeps each widget's refresh intent and its widget ID separate, e.g. widget 7 gets
        // request code 2007. FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
        val refreshPending = PendingIntent.getBroadcast(
            context,
            appWidgetId + REFRESH_REQUEST_CODE_OFFSET,
            refreshIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.btnRefresh, refreshPending)

        // Tap auf Inhalt öffnet die MainActivity
        val openAppIntent = PendingIntent.getActivity(
            context,
            appWidgetId,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widgetRoot, openAppIntent)

        // This pushes the complete view set for this widget ID, including both click handlers.
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Bequemlichkeitsfunktion, um mehrere Widgets gleichzeitig zu aktualisieren.
     */
    fun updateAll(context: Context, appWidgetIds: IntArray) {
        appWidgetIds.forEach { widgetId -> updateWidget(context, widgetId) }
    }
}
