/*
 * Robolectric and Compose tests drive MainActivity's WebView screen while signed in against a
 * local sign-in stub. Before each test, the stub starts on a free port, AuthRepository is pointed
 * at it through a system property, first launch is marked complete, the default network gets the
 * internet capability, and a real login yields the token that the cookie check looks for. Each
 * test launches the activity, waits until a WebView appears in the window's view tree, and then
 * reads the shadow's last loaded URL. It also calls the WebViewClient callbacks directly to act
 * out page starts and load errors, and checks the Compose UI through the rule. The stub is stopped
 * after every test, so each test gets a fresh one.
 */
package com.belrofen.app

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.belrofen.app.auth.AuthRepository
import com.belrofen.app.utils.PreferencesManager
import com.belrofen.app.widget.InvoiceJavascriptBridge
import com.belrofen.app.widget.InvoiceWidgetRepository
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import signin.AuthStub

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * The rule is empty because Robolectric.buildActivity starts the activity, so the rule is used
     * only to find Compose nodes and to wait.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var stub: AuthStub
    private lateinit var token: String

    @Before fun signedIn() {
        // Port 0 lets the system pick a free port, which apiUrl then reports; the users file path
        // is resolved against the working directory.
        stub = AuthStub(Path.of("stubs/signin/users.txt"), 0)
        // This is set before the login below so that its request goes to the stub rather than
        // elsewhere.
        System.setProperty(AuthRepository.API_URL_PROPERTY, stub.apiUrl())
        PreferencesManager(context).setFirstLaunchCompleted()
        // Robolectric's default network is cellular without the internet capability.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // These capabilities are bound to the current active network, the same network whose loss
        // the offline test reports through onLost.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        // getOrThrow fails the setup if the stub answers 401, so every test starts with a token
        // the stub has issued; the pair must appear in the users file.
        token = runBlocking { AuthRepository(context).login("client@example.com", "parola123") }.getOrThrow()
    }

    @After fun stopStub() = stub.stop()

    /**
     * setup() takes the activity through create, start, resume and visible, and the wait then lets
     * callers use webView(...)!! safely, since the WebView may be attached only after composition.
     */
    private fun launch(intent: Intent = Intent(context, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { waitFor { webView(it) != null } }

    /**
     * waitUntil polls the condition and fails the test with a timeout after 5000 ms.
     */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(5_000) { condition() }

    private fun webView(activity: ActivityController<MainActivity>): WebView? = find(activity.get().window.decorView)

    /**
     * Depth-first search in child order that returns the first WebView found, or null when the
     * tree holds none.
     */
    private fun find(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }

    /**
     * ShadowWebView records the last URL passed to loadUrl; the result is null when no WebView is
     * attached.
     */
    private fun loadedUrl(scenario: ActivityController<MainActivity>) = webView(scenario)?.let { shadowOf(it).lastLoadedUrl }

    /**
     * This is a minimal request for onReceivedHttpError, and only isForMainFrame differs between
     * the calls in the error test.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse("https://my.carrier.example")
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun dashboardLoadsWithCookieAndBarSwitchesSections() {
        launch().let { scenario ->
            val dashboard = webView(scenario)!!
            assertEquals("https://my.carrier.example", loadedUrl(scenario))
            assertEquals(WebSettings.LOAD_DEFAULT, dashboard.settings.cacheMode)
            // getCookie returns every cookie for the URL as one "name=value; ..." string, so
            // contains checks for the token among them.
            assertTrue(CookieManager.getInstance().getCookie("https://my.carrier.example").contains("auth_token=$token"))
            rule.onNodeWithText("Financiar").performClick()
            waitFor { loadedUrl(scenario) == "https://my.carrier.example/invoices/my-invoices" }
            // Switching sections through the bar must destroy the dashboard's WebView, not just
            // load a new URL into it.
            waitFor { shadowOf(dashboard).wasDestroyCalled() }
        }
    }

    @Test fun invoiceBridgeTakesInvoicesOnlyFromClientAreaPages() {
        launch().let { scenario ->
            val view = webView(scenario)!!
            // The cast fails the test if anything other than an InvoiceJavascriptBridge is
            // registered under this name.
            val bridge = shadowOf(view).getJavascriptInterface("AndroidInvoiceBridge") as InvoiceJavascriptBridge
            val payload = """{"invoices": [{"number": "F-1", "status": "Neplătită"}]}"""
            // Robolectric's WebView loads no pages, so page starts are reported by hand; the
            // bridge must drop invoices sent while a hosting page is current, leaving the snapshot
            // null.
            shadowOf(view).webViewClient.onPageStarted(view, "https://serverweb.hosting.example:2083/", null)
            bridge.submitInvoices(payload)
            assertNull(InvoiceWidgetRepository.getSnapshot(context))
            shadowOf(view).webViewClient.onPageStarted(view, "https://my.carrier.example/invoices/my-invoices", null)
            bridge.submitInvoices(payload)
            assertEquals("F-1", InvoiceWidgetRepository.getSnapshot(context)?.invoices?.single()?.number)
        }
    }

    @Test fun targetUrlLoadsAtLaunchAndOnNewIntent() {
        // The target_url extra is expected to be honoured both at creation and when it arrives
        // later through onNewIntent.
        val intent = Intent(context, MainActivity::class.java).putExtra("target_url", "https://my.carrier.example/domains/1")
        launch(intent).let { scenario ->
            waitFor { loadedUrl(scenario) == "https://my.carrier.example/domains/1" }
            scenario.newIntent(Intent().putExtra("target_url", "https://my.carrier.example/support/2"))
            waitFor { loadedUrl(scenario) == "https://my.carrier.example/support/2" }
        }
    }

    @Test fun hostingPageHidesBarAndBackArrowGoesToServices() {
        val hosting = "https://serverweb.hosting.example:2083/"
        launch(Intent(context, MainActivity::class.java).putExtra("target_url", hosting)).let { scenario ->
            waitFor { rule.onAllNodes(hasText("Hosting")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("Financiar").assertDoesNotExist()
            rule.onNodeWithContentDescription("Înapoi la Servicii").performClick()
            waitFor { loadedUrl(scenario) == "https://my.carrier.example/services" }
            val services = webView(scenario)!!
            // The finished event is fired manually for the services URL, and only after it must
            // the bar come back.
            shadowOf(services).webViewClient.onPageFinished(services, services.url)
            waitFor { rule.onAllNodes(hasText("Financiar")).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test fun offlineShowsNoInternetAndRetryReloads() {
        launch().let { scenario ->
            val view = webView(scenario)!!
            val connectivity = context.getSystemService(ConnectivityManager::class.java)
            // Every registered network callback is told the active network was lost, which needs
            // activeNetwork to be non-null here.
            shadowOf(connectivity).networkCallbacks.forEach { it.onLost(connectivity.activeNetwork!!) }
            waitFor { rule.onAllNodes(hasText("Nu există conexiune", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("Reîncearcă").performClick()
            // Exactly one reload on the same WebView shows that retry reloads in place rather than
            // building a new view.
            assertEquals(1, shadowOf(view).reloadInvocations)
        }
    }

    @Test fun serverErrorOrFatalLoadErrorShowsServiceUnavailable() {
        launch().let { scenario ->
            val view = webView(scenario)!!
            val error = WebResourceResponse("text/html", "utf-8", 503, "Service Unavailable", null, null)
            // A 503 on a subframe request must leave the screen unchanged.
            shadowOf(view).webViewClient.onReceivedHttpError(view, request(mainFrame = false), error)
            // Compose is allowed to settle first, so the absence check below is not simply made
            // before any recomposition.
            rule.waitForIdle()
            rule.onNodeWithText("Service Unavailable").assertDoesNotExist()
            shadowOf(view).webViewClient.onReceivedHttpError(view, request(mainFrame = true), error)
            waitFor { rule.onAllNodes(hasText("Service Unavailable")).fetchSemanticsNodes().isNotEmpty() }
            // A main-frame 503 shows the error and destroys the WebView.
            assertTrue(shadowOf(view).wasDestroyCalled())
            rule.onNodeWithText("Reîncearcă").performClick()
            // After retry, a different WebView instance must appear; the identity check excludes
            // the destroyed one.
            waitFor { webView(scenario).let { it != null && it !== view } }
            val next = webView(scenario)!!
            @Suppress("DEPRECATION")
            shadowOf(next).webViewClient.onReceivedError(next, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "https://my.carrier.example")
            waitFor { rule.onAllNodes(hasText("net::ERR_NAME_NOT_RESOLVED")).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
