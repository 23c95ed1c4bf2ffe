/*
 * Robolectric tests of the invoices flow. A widget is placed through the shadow AppWidgetManager,
 * invoices are submitted as JSON through InvoiceJavascriptBridge, and the tests check the
 * resulting snapshot, widget rows, notification and history entry. Assertions read the widget's
 * rendered TextViews, the shadow NotificationManager and the raw history preferences written by
 * NotificationHistoryRepository.
 */
package com.belrofen.app

import android.app.Application
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.belrofen.app.widget.InvoiceJavascriptBridge
import com.belrofen.app.widget.InvoiceWidgetRepository
import com.belrofen.app.widget.InvoicesWidgetProvider
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class InvoicesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
    /**
     * pageUrl is set to the invoices page before any submission is made.
     */
    private val bridge = InvoiceJavascriptBridge(context).apply { pageUrl = "https://my.carrier.example/invoices/my-invoices" }
    /**
     * Two invoices, newest first. The widget layout has at least three rows, so the third must
     * stay a placeholder.
     */
    private val payload = """{"updatedAt": 1, "invoices": [
        {"number": "F-101", "date": "2026-12-01", "amount": "49,00 lei", "status": "Neplătită"},
        {"number": "F-100", "date": "2026-11-01", "amount": "49,00 lei", "status": "Plătită"}]}"""

    /**
     * Reads one row's text from the views the shadow manager last applied to that widget.
     */
    private fun row(widgetId: Int, id: Int) = widgets.getViewFor(widgetId).findViewById<TextView>(id).text.toString()

    /**
     * Reads the same file and key as NotificationHistoryRepository, defaulting to an empty array
     * when nothing is stored.
     */
    private fun history() = JSONArray(
        context.getSharedPreferences("notification_history_prefs", Context.MODE_PRIVATE).getString("entries", "[]")
    )

    @Test fun placedWidgetShowsPlaceholdersAndTapOpensInvoices() {
        val id = widgets.createWidget(InvoicesWidgetProvider::class.java, R.layout.widget_invoices)
        assertEquals("Nicio factură", row(id, R.id.tvInvoice1))
        assertEquals("Nicio factură", row(id, R.id.tvInvoice3))
        assertEquals("Niciodată", row(id, R.id.tvInvoicesUpdated))

        // Clicking fires the button's pending intent. The activity it starts must be MainActivity
        // with the invoices page in target_url.
        widgets.getViewFor(id).findViewById<TextView>(R.id.btnOpenInvoices).performClick()
        val started = shadowOf(context as Application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals("https://my.carrier.example/invoices/my-invoices", started.getStringExtra("target_url"))
    }

    @Test fun submittedInvoicesAreSavedDrawnNotifiedOnce() {
        val id = widgets.createWidget(InvoicesWidgetProvider::class.java, R.layout.widget_invoices)
        bridge.submitInvoices(payload)

        assertEquals(2, InvoiceWidgetRepository.getSnapshot(context)?.invoices?.size)
        // Each row joins number, amount and status with middle dots, and the date is not shown.
        // For example, F-101 becomes "F-101 · 49,00 lei · Neplătită".
        assertEquals("F-101 · 49,00 lei · Neplătită", row(id, R.id.tvInvoice1))
        assertEquals("F-100 · 49,00 lei · Plătită", row(id, R.id.tvInvoice2))
        assertEquals("Nicio factură", row(id, R.id.tvInvoice3))
        // Exactly one notification is posted for the two submitted invoices, and one history entry
        // is recorded with it.
        assertEquals(1, notifications.allNotifications.size)
        assertEquals("Factură nouă", shadowOf(notifications.allNotifications[0]).contentTitle)
        assertEquals(1, history().length())

        // Resubmitting identical data must add no second history entry.
        bridge.submitInvoices(payload)
        assertEquals(1, history().length())
    }

    @Test fun malformedJsonShowsToastAndKeepsSnapshot() {
        bridge.submitInvoices(payload)
        // Invalid JSON must show the error toast and leave the earlier snapshot in place.
        bridge.submitInvoices("{not json")
        assertEquals("Eroare la salvarea facturilor", ShadowToast.getTextOfLatestToast())
        assertEquals("F-101", InvoiceWidgetRepository.getSnapshot(context)?.invoices?.first()?.number)
    }
}
