/*
 * Widget receiver that delegates its work. Drawing goes to SiteMonitorWidgetUpdater, periodic and
 * on-demand checks go to SiteMonitorWorker, and removing deleted instances goes to
 * SiteMonitorRepository.
 */
package com.belrofen.app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent

/**
 * The site monitor widget: draws its instances, keeps the hourly check scheduled, queues a check
 * on the refresh button and forgets removed instances.
 */
class SiteMonitorWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        SiteMonitorWidgetUpdater.updateAll(context, appWidgetIds)
        // Called on every update broadcast, so the periodic check is requested again each time.
        SiteMonitorWorker.schedulePeriodic(context)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        appWidgetIds.forEach { SiteMonitorRepository.removeWidget(context, it) }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The superclass turns the standard widget broadcasts into onUpdate and onDeleted calls.
        // The custom refresh action is checked only after that.
        super.onReceive(context, intent)
        if (intent.action == ACTION_REFRESH) {
            // The id comes from the intent extra and defaults to the invalid id when the extra is
            // missing.
            val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            // A refresh intent without a usable widget id is dropped, so no check is queued.
            if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                SiteMonitorWorker.enqueueImmediate(context, widgetId)
            }
        }
    }

    companion object {
        const val ACTION_REFRESH = "com.belrofen.app.widget.ACTION_REFRESH"
    }
}
