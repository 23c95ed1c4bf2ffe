/*
 * Widget receiver that redraws each requested invoices instance through InvoicesWidgetUpdater. It
 * fetches nothing itself.
 */
package com.belrofen.app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/**
 * The invoices widget; each placed instance is drawn from the stored snapshot.
 */
class InvoicesWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Ids are handled one at a time, so an empty array does nothing.
        appWidgetIds.forEach { InvoicesWidgetUpdater.updateWidget(context, it) }
    }
}
