/*
 * Checks monitored websites in the background and records whether each one is reachable, how fast
 * it answered, and its page title and favicon. doWork loads either every stored widget config or
 * the single one named in the input data. For each widget it sends a HEAD request, merges the
 * result with the previously stored status, decides whether to post a site-down notification,
 * saves the status and refreshes the widget. The status saved on one run is read back on the next,
 * carrying forward the failure count, title, favicon and last notification time. The companion
 * schedules an hourly unique job and one-off runs, and both reach the same doWork.
 */
package com.belrofen.app.widget

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SiteMonitorWorker(
    private val appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // With no widget id in the input, as with the periodic job, the default of -1 selects
        // every configured widget.
        val targetWidgetId = inputData.getInt(KEY_WIDGET_ID, NO_WIDGET)
        val configs = if (targetWidgetId == NO_WIDGET) {
            SiteMonitorRepository.getAllWidgetConfigs(appContext)
        } else {
            val single = SiteMonitorRepository.getWidgetConfig(appContext, targetWidgetId)
            // An id with no saved config produces an empty map, so the run ends as a success
            // without checking anything.
            if (single != null) mapOf(targetWidgetId to single) else emptyMap()
        }

        if (configs.isEmpty()) {
            return@withContext Result.success()
        }

        // The cast allows null, and isOnWifi treats a missing service as not being on Wi-Fi.
        val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

        configs.forEach { (widgetId, config) ->
            if (config.wifiOnly && !isOnWifi(connectivityManager)) {
                // Wi-Fi-only widgets are skipped while on another network, so their stored status
                // and widget are left unchanged.
                return@forEach
            }

            val previousStatus = SiteMonitorRepository.getStatus(appContext, widgetId)
            // Any exception from the check, such as a malformed URL or a timeout, becomes an
            // offline status. That status adds one to the failure count and keeps the earlier
            // title, favicon and notification time.
            val status = runCatching { performCheck(widgetId, config, previousStatus) }
                .getOrElse {
                    SiteMonitorRepository.SiteMonitorStatus(
                        isOnline = false,
                        latencyMs = null,
                        statusCode = null,
                        lastChecked = System.currentTimeMillis(),
                        consecutiveFailures = (previousStatus?.consecutiveFailures ?: 0) + 1,
                        title = previousStatus?.title,
                        faviconPath = previousStatus?.faviconPath,
                        lastNotificationTimestamp = previousStatus?.lastNotificationTimestamp
                    )
                }
            // Notification runs before saving so that any timestamp it sets is persisted for the
            // next run's cooldown check.
            val finalStatus = maybeNotify(widgetId, config, status)
            SiteMonitorRepository.saveStatus(appContext, widgetId, finalStatus)
            SiteMonitorWidgetUpdater.updateWidget(appContext, widgetId)
        }

        // Success is returned even when sites are down, because outages are recorded in the saved
        // status rather than in the work result.
        Result.success()
    }

    private fun performCheck(
        widgetId: Int,
        config: SiteMonitorRepository.SiteMonitorConfig,
        previousStatus: SiteMonitorRepository.SiteMonitorStatus?
    ): SiteMonitorRepository.SiteMonitorStatus {
        val url = URL(config.url)
        val connection = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 6_000
            readTimeout = 6_000
            // HEAD fetches only headers, so the measured latency covers the connection and the
            // response line, not a page body.
            requestMethod = "HEAD"
        }
        return try {
            val start = SystemClock.elapsedRealtime()
            connection.connect()
            val code = connection.responseCode
            // elapsedRealtime is monotonic, so changes to the wall clock during the request cannot
            // distort the latency.
            val latency = SystemClock.elapsedRealtime() - start
            val isOnline = code in 200..399
            // Redirects count as online. For example, a 503 with a previous count of 1 gives 2,
            // which meets the notification threshold, while any 2xx or 3xx code resets the count
            // to 0.
            val consecutiveFailures = if (isOnline) 0 else (previousStatus?.consecutiveFailures ?: 0) + 1
            // Title and favicon each open their own connection and return null on error, so the
            // elvis operators below fall back to the previous values.
            val title = if (isOnline) fetchTitle(url) else null
            val favicon = if (isOnline) fetchFavicon(widgetId, url) else null
            SiteMonitorRepository.SiteMonitorStatus(
                isOnline = isOnline,
                latencyMs = latency,
                statusCode = code,
                lastChecked = System.currentTimeMillis(),
                consecutiveFailures = consecutiveFailures,
                title = title ?: previousStatus?.title,
                faviconPath = favicon ?: previousStatus?.faviconPath,
                lastNotificationTimestamp = previousStatus?.lastNotificationTimestamp
            )
        } finally {
            // Disconnect runs even when connect or responseCode throws, and the exception then
            // reaches runCatching in doWork.
            connection.disconnect()
        }
    }

    private fun maybeNotify(
        widgetId: Int,
        config: SiteMonitorRepository.SiteMonitorConfig,
        status: SiteMonitorRepository.SiteMonitorStatus
    ): SiteMonitorRepository.SiteMonitorStatus {
        if (status.isOnline) {
            // Clearing the timestamp when the site is back up lets the next outage notify after
            // two failures without waiting for the cooldown.
            return status.copy(lastNotificationTimestamp = null)
        }

        val now = System.currentTimeMillis()
        val lastTimestamp = status.lastNotificationTimestamp
        // A notification needs at least two failures in a row and either no earlier notice or one
        // older than 30 minutes. With hourly checks, failures 2, 3 and so on each notify, since an
        // hour exceeds the cooldown.
        val shouldNotify = status.consecutiveFailures >= 2 &&
            (lastTimestamp == null || now - lastTimestamp > NOTIFICATION_COOLDOWN_MS)

        return if (shouldNotify) {
            MonitorNotificationManager.notifySiteDown(
                context = appContext,
                widgetId = widgetId,
                url = config.url,
                latency = status.latencyMs
            )
            // Recording the send time keeps any extra runs within the next 30 minutes silent.
            status.copy(lastNotificationTimestamp = now)
        } else {
            status
        }
    }

    private fun isOnWifi(connectivityManager: ConnectivityManager?): Boolean {
        // Ethernet also counts as Wi-Fi here, while no active network or unknown capabilities
        // return false.
        val network = connectivityManager?.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    private fun fetchTitle(baseUrl: URL): String? = runCatching {
        val connection = (baseUrl.openConnection() as HttpURLConnection).apply {
            connectTimeout = 5_000
            readTimeout = 5_000
            requestMethod = "GET"
        }
        try {
            // Only the first 8,192 bytes are read, so a title that appears after that point is not
            // found and null is returned.
            connection.inputStream.use { input ->
                val bytes = input.readNBytesLimited(8_192)
                val html = String(bytes, Charset.forName("UTF-8"))
                // The lazy match with DOT_MATCHES_ALL spans line breaks, and whitespace runs are
                // then collapsed, so "My\n  Site" becomes "My Site".
                val regex = Regex("<title>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
                regex.find(html)?.groups?.get(1)?.value
                    ?.trim()
                    ?.replace(Regex("\\s+"), " ")
            }
        } finally {
            connection.disconnect()
        }
    }.getOrNull()

    private fun fetchFavicon(widgetId: Int, baseUrl: URL): String? = runCatching {
        val port = if (baseUrl.port != -1 && baseUrl.port !in listOf(80, 443)) {
            ":${baseUrl.port}"
        } else {
            ""
        }
        val faviconUrl =
            URL("${baseUrl.protocol}://${baseUrl.host}$port/favicon.ico")
        val connection = faviconUrl.openConnection() as HttpURLConnection
        connection.connectTimeout = 5_000
        connection.readTimeout = 5_000

        try {
            connection.inputStream.use { input ->
                val faviconFile = File(appContext.filesDir, "favicon_${widgetId}.ico")
                FileOutputStream(faviconFile).use { output -> input.copyTo(output) }
                faviconFile.absolutePath
            }
        } finally {
            connection.disconnect()
        }
    }.getOrNull()

    // Reads at most [limit] bytes, stopping early at the end of the stream.
    private fun InputStream.readNBytesLimited(limit: Int): ByteArray {
        val buffered = BufferedInputStream(this)
        val buffer = ByteArray(limit)
        var total = 0
        while (total < limit) {
            // read may return fewer bytes than requested, so the loop continues until the limit is
            // reached or the stream ends.
            val read = buffered.read(buffer, total, limit - total)
            if (read == -1) break
            total += read
        }
        // copyOf trims the unused tail, so 3,000 bytes read from a short page yield a 3,000-byte
        // array.
        return buffer.copyOf(total)
    }

    companion object {
        /**
         * The unique name together with the KEEP policy leaves an already scheduled hourly job in
         * place.
         */
        private const val UNIQUE_PERIODIC_WORK = "site_monitor_periodic"
        private const val NOTIFICATION_COOLDOWN_MS = 30 * 60 * 1000L
        private const val KEY_WIDGET_ID = "widget_id"
        private const val NO_WIDGET = -1

        fun schedulePeriodic(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // The job runs hourly and only while a network is connected, and it sets no input
            // data, so each run checks all widgets.
            val workRequest = PeriodicWorkRequestBuilder<SiteMonitorWorker>(1, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build()

            // Because of KEEP, calling this again does not reset the timing of the existing
            // schedule.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_PERIODIC_WORK,
                ExistingPeriodicWorkPolicy.KEEP,
                workRequest
            )
        }

        fun enqueueImmediate(context: Context, widgetId: Int? = null) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val builder = OneTimeWorkRequestBuilder<SiteMonitorWorker>()
                .setConstraints(constraints)

            // A null widget id is stored as -1, which doWork reads as "check all widgets".
            val data = workDataOf(KEY_WIDGET_ID to (widgetId ?: NO_WIDGET))

            val workRequest = builder.setInputData(data).build()

            // This is a plain, non-unique enqueue, so repeated calls add separate one-off runs in
            // addition to the periodic job.
            WorkManager.getInstance(context).enqueue(workRequest)
        }
    }
}
