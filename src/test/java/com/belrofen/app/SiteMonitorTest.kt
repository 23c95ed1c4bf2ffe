/*
 * Tests for the site monitor home-screen widget cover its configuration screen, its provider, the
 * background check run by WorkManager, and the stored config and status. A local HttpServer serves
 * a few bytes at /favicon.ico, a 500 with no body at /down, and an HTML page with a padded title
 * at any other path. WorkManager is replaced by a test instance with a synchronous executor, and
 * refresh() taps the widget's refresh button, runs the one-time work this queues, and then drains
 * the main looper so the widget shows the result. Assertions read SiteMonitorRepository, the
 * widget's inflated views, the notification history preferences and the shadow
 * NotificationManager.
 */
package com.belrofen.app

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.belrofen.app.widget.SiteMonitorRepository
import com.belrofen.app.widget.SiteMonitorWidgetConfigureActivity
import com.belrofen.app.widget.SiteMonitorWidgetProvider
import com.belrofen.app.widget.SiteMonitorWorker
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SiteMonitorTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The shadow manager hosts widgets, so createWidget runs the provider and getViewFor returns
     * the views built from its latest RemoteViews.
     */
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))
    /**
     * The server is bound to loopback on a port chosen by the system; base reads the actual port
     * once the server exists.
     */
    private val site = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val base get() = "http://localhost:${site.address.port}"

    @Before fun start() {
        // This must run before any WorkManager.getInstance call, and the synchronous executor runs
        // work on the thread that triggers it.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        site.createContext("/") { exchange ->
            val body = when (exchange.requestURI.path) {
                "/favicon.ico" -> byteArrayOf(0, 0, 1, 0)
                "/down" -> null
                else -> "<html><head><title> Site  de test </title></head></html>".toByteArray()
            }
            val head = exchange.requestMethod == "HEAD"
            // A length of -1 means no body: GET / gives 200 with the HTML's byte count, HEAD /
            // gives 200 with no body, and /down gives 500 with no body.
            exchange.sendResponseHeaders(if (body == null) 500 else 200, if (head || body == null) -1 else body.size.toLong())
            if (!head && body != null) exchange.responseBody.write(body)
            // Closing ends the exchange; the client may wait for the response to complete without
            // it.
            exchange.close()
        }
        site.start()
    }

    @After fun stop() = site.stop(0)

    private fun placeWidget(url: String, wifiOnly: Boolean = false): Int {
        val id = widgets.createWidget(SiteMonitorWidgetProvider::class.java, R.layout.widget_site_monitor)
        // The config is written straight to the repository, skipping the configure screen and its
        // checks.
        SiteMonitorRepository.saveWidgetConfig(context, id, SiteMonitorRepository.SiteMonitorConfig(url, wifiOnly))
        return id
    }

    private fun text(id: Int, viewId: Int) = widgets.getViewFor(id).findViewById<TextView>(viewId).text.toString()

    /**
     * The history is a JSON array stored under "entries"; the "[]" default gives length 0 when
     * nothing was ever recorded.
     */
    private fun history() = JSONArray(
        context.getSharedPreferences("notification_history_prefs", Context.MODE_PRIVATE).getString("entries", "[]")
    )

    /** Taps the widget's refresh button and runs the check it queues. */
    private fun refresh(id: Int) {
        widgets.getViewFor(id).findViewById<TextView>(R.id.btnRefresh).performClick()
        // The click's broadcast is delivered to the provider only when the main looper is drained.
        shadowOf(Looper.getMainLooper()).idle()
        val workManager = WorkManager.getInstance(context)
        val queued = workManager.getWorkInfosByTag(SiteMonitorWorker::class.java.name).get()
            .filter { it.state == WorkInfo.State.ENQUEUED && it.periodicityInfo == null }
        assertEquals(1, queued.size)
        // Marking the constraints met lets the work run even if it is constrained, for example on
        // network type.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(queued[0].id)
        rule.waitUntil(5_000) { workManager.getWorkInfoById(queued[0].id).get()!!.state.isFinished }
        // The looper is drained again so widget updates posted by the finished work are applied
        // before text is read.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun configureRejectsNonHttpThenSavesAndReturnsOk() {
        val id = widgets.createWidget(SiteMonitorWidgetProvider::class.java, R.layout.widget_site_monitor)
        // A widget without a config shows the placeholder title.
        assertEquals("Site neconfigurat", text(id, R.id.tvSiteTitle))
        val intent = Intent(context, SiteMonitorWidgetConfigureActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        ActivityScenario.launchActivityForResult<SiteMonitorWidgetConfigureActivity>(intent).use { scenario ->
            rule.onNode(hasSetTextAction()).performTextClearance()
            rule.onNode(hasSetTextAction()).performTextInput("ftp://x")
            rule.onNodeWithText("Salvează").performClick()
            rule.onNodeWithText("Adresa trebuie să înceapă cu http:// sau https://").assertExists()
            // A rejected address leaves no config behind.
            assertNull(SiteMonitorRepository.getWidgetConfig(context, id))

            rule.onNode(hasSetTextAction()).performTextClearance()
            rule.onNode(hasSetTextAction()).performTextInput(base)
            rule.onNodeWithText("Salvează").performClick()
            assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
            assertEquals(id, scenario.result.resultData.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        }
        // The configure screen saves wifiOnly as true, unlike placeWidget, whose default is false.
        assertEquals(SiteMonitorRepository.SiteMonitorConfig(base, true), SiteMonitorRepository.getWidgetConfig(context, id))
        assertEquals("În așteptare", text(id, R.id.tvStatus))
        val work = WorkManager.getInstance(context).getWorkInfosByTag(SiteMonitorWorker::class.java.name).get()
        // Saving queues both a periodic check every 3,600,000 ms, which is one hour, and a
        // one-time check with no periodicity, giving the set {3600000, null}.
        assertEquals(setOf(3_600_000L, null), work.map { it.periodicityInfo?.repeatIntervalMillis }.toSet())
    }

    @Test fun refreshChecksSiteAndWidgetShowsIt() {
        val id = placeWidget(base)
        refresh(id)
        val status = SiteMonitorRepository.getStatus(context, id)!!
        assertTrue(status.isOnline)
        assertEquals(200, status.statusCode)
        // The served title " Site  de test " comes back trimmed with its inner spaces collapsed,
        // as "Site de test".
        assertEquals("Site de test", status.title)
        assertTrue(File(status.faviconPath!!).exists())
        assertEquals("Site de test", text(id, R.id.tvSiteTitle))
        assertEquals("Online", text(id, R.id.tvStatus))
        // The latency label is the stored latencyMs followed by " ms".
        assertEquals("${status.latencyMs} ms", text(id, R.id.tvLatency))
    }

    @Test fun secondFailureInARowNotifiesOnceWithinCooldown() {
        val id = placeWidget("$base/down")
        refresh(id)
        // One failure marks the site Offline but neither notifies nor records history.
        assertEquals(0, history().length())
        assertEquals("Offline", text(id, R.id.tvStatus))
        refresh(id)
        // The second failure in a row records one history entry and posts one notification.
        assertEquals(1, history().length())
        assertEquals(1, shadowOf(context.getSystemService(android.app.NotificationManager::class.java)).allNotifications.size)
        refresh(id)
        // A third failure still counts toward consecutiveFailures, but no new entry is added
        // within the cooldown.
        assertEquals(1, history().length())
        assertEquals(3, SiteMonitorRepository.getStatus(context, id)!!.consecutiveFailures)
    }

    @Test fun wifiOnlyWidgetIsSkippedOnMobileNetwork() {
        val id = placeWidget(base, wifiOnly = true)
        // Robolectric's default network is cellular, so a Wi-Fi-only check stores no status at
        // all.
        refresh(id)
        assertNull(SiteMonitorRepository.getStatus(context, id))
    }

    @Test fun deletingWidgetRemovesConfigAndStatus() {
        val id = placeWidget(base)
        refresh(id)
        // The deletion broadcast is sent straight to the provider, as the launcher would, and must
        // remove both stored records for this id.
        context.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(context, SiteMonitorWidgetProvider::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        )
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(SiteMonitorRepository.getWidgetConfig(context, id))
        assertNull(SiteMonitorRepository.getStatus(context, id))
    }
}
