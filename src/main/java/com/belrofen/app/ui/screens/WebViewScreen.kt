/*
 * Shows a web portal inside a Compose screen, using one WebView that the AndroidView factory
 * builds and keeps in state. Lifecycle events, a URL poller and the WebView's client callbacks all
 * write Compose state, namely currentUrl, isPageReady, isServiceUnavailable and
 * serviceErrorMessage. That state decides what is drawn: an offline screen, a service-unavailable
 * screen, or the WebView with an optional back bar and a loading overlay that fades away. When an
 * auth token is given, it is stored as a cookie before the first loadUrl, so the first request can
 * carry it.
 */
package com.belrofen.app.ui.screens

import android.graphics.Bitmap
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.belrofen.app.utils.rememberNetworkMonitor
import com.belrofen.app.widget.InvoiceJavascriptBridge
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * url is loaded once, in the factory, and is loaded again on retry only when the WebView has no
 * URL yet. onUrlChanged may receive the same URL more than once, or an empty string, because
 * onPageFinished reports on every finish.
 */
@Composable
fun WebViewScreen(
    url: String = "https://my.carrier.example",
    authToken: String? = null,
    onWebViewCreated: (WebView) -> Unit = {},
    onUrlChanged: (String) -> Unit = {},
    onBackToServices: () -> Unit = {}
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Stays null until the factory runs. Assigning it recomposes the screen and restarts both
    // effects keyed on it, so lifecycle handling and polling attach to the real instance.
    var webView by remember { mutableStateOf<WebView?>(null) }
    // While this is false the early return below drops the AndroidView from composition. onRelease
    // then destroys the WebView, and a new one is built and loads url once the network returns.
    val isNetworkAvailable by rememberNetworkMonitor().collectAsState()
    // Set only by client callbacks, for fatal connection errors or a 5xx status on the main frame;
    // cleared by the retry button.
    var isServiceUnavailable by remember { mutableStateOf(false) }
    var serviceErrorMessage by remember { mutableStateOf<String?>(null) }
    // Becomes false at each onPageStarted and true 80 ms after onPageFinished; it drives both the
    // fade and the spinner overlay.
    var isPageReady by remember { mutableStateOf(false) }
    // Remembered for the whole composition and built on the application context, so it holds no
    // Activity. Its pageUrl is updated at every page start.
    val invoiceBridge = remember { InvoiceJavascriptBridge(context.applicationContext) }
    // Fades the WebView from 0 to 1 over 320 ms once the page is ready, and drops back toward 0
    // when a new page starts.
    val pageAlpha by animateFloatAsState(
        targetValue = if (isPageReady) 1f else 0f,
        animationSpec = tween(durationMillis = 320, easing = FastOutSlowInEasing),
        label = "webview_alpha"
    )

    // Track navigation state
    var currentUrl by remember { mutableStateOf(url) }

    // Handle lifecycle events
    DisposableEffect(lifecycleOwner, webView) {
        // Forwards host lifecycle events to the WebView. pauseTimers and resumeTimers act on all
        // WebViews in the process, not only this one. ON_DESTROY only stops loading and clears
        // history; destroying the view is left to onRelease.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    webView?.onResume()
                    webView?.resumeTimers()
                }
                Lifecycle.Event.ON_PAUSE -> {
                    webView?.onPause()
                    webView?.pauseTimers()
                }
                Lifecycle.Event.ON_DESTROY -> {
                    webView?.stopLoading()
                    webView?.clearHistory()
                }
                else -> {}
            }
        }
        // Because the effect is keyed on webView, this observer is registered again once the
        // instance exists, and onDispose removes the old observer first.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Monitor WebView URL changes
    LaunchedEffect(webView) {
        // Restarts whenever webView changes. CancellationException is rethrown so that leaving
        // composition still cancels the loop; any other exception ends polling silently.
        try {
            while (true) {
                // Polling catches URL changes that happen between page callbacks; a change can be
                // reported up to 300 ms late.
                delay(300L) // 300ms polling
                val newUrl = webView?.url
                // Only new, non-null URLs are reported. If the page stays on the same address,
                // nothing is sent.
                if (newUrl != null && newUrl != currentUrl) {
                    currentUrl = newUrl
                    onUrlChanged(newUrl)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Polling stops on unexpected errors
        }
    }

    // Detect if we're on auth page or external hosting page
    val isAuthPage = currentUrl.contains("/auth", ignoreCase = true)
    // The match includes the port, so the same host on another port does not count as the hosting
    // page.
    val isHostingPage = currentUrl.contains("serverweb.hosting.example:2083", ignoreCase = true)
    // For example, a currentUrl containing "/Auth/login" matches case-insensitively, so isAuthPage
    // is true and no 80 dp bottom space is reserved.
    val shouldShowBottomNav = !isAuthPage && !isHostingPage

    // Returning here removes the WebView from composition entirely, so whatever page it held is
    // released.
    if (!isNetworkAvailable) {
        NoInternetScreen(onRetry = {
            webView?.reload()
        })
        return
    }

    if (isServiceUnavailable) {
        // Clearing both flags on retry lets the WebView branch compose again on the next
        // recomposition.
        ServiceUnavailableScreen(
            errorMessage = serviceErrorMessage,
            onRetry = {
                isServiceUnavailable = false
                serviceErrorMessage = null
                if (webView?.url != null) {
                    webView?.reload()
                } else {
                    webView?.loadUrl(url)
                }
            }
        )
        return
    }

    Column(
        modifier = Modifier.fillMaxSize()
    ) {
        // Show back button for hosting page
        if (isHostingPage) {
            // Appears only on the hosting page. Back stops any pending load, then hands navigation
            // to the caller.
            TopAppBar(
                title = { Text("Hosting") },
                navigationIcon = {
                    IconButton(
                        onClick = {
                            webView?.stopLoading()
                            onBackToServices()
                        },
                        content = {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Înapoi la Servicii")
                        }
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary
                )
            )
        }
        
        // weight(1f) gives the box whatever height is left under the optional bar; the spinner
        // overlay uses the same area.
        Box(modifier = Modifier.fillMaxSize().weight(1f)) {
            // The factory runs each time the view enters composition. update runs on later
            // recompositions, so padding changes apply without rebuilding the WebView.
            AndroidView(
                factory = { ctx ->
                WebView(ctx).apply {
                    // Render with a hardware layer
                    setLayerType(View.LAYER_TYPE_HARDWARE, null)

                    // Expose the invoice bridge to page scripts
                    addJavascriptInterface(invoiceBridge, "AndroidInvoiceBridge")

                    // Mobile user agent
                    settings.userAgentString = "Mozilla/5.0 (Linux; Android 10; Mobile) " + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.120 Mobile Safari/537.36"

                    webViewClient = WebViewClient()

                    // WebView settings
                    settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        javaScriptCanOpenWindowsAutomatically = true
                        loadWithOverviewMode = true
                        useWideViewPort = true
                        setSupportZoom(false)
                        builtInZoomControls = false
                        displayZoomControls = false
                        allowFileAccess = false
                        allowContentAccess = false
                        // Compatibility mode lets some http subresources load on https pages
                        // instead of blocking all of them.
                        mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                        // LOAD_DEFAULT follows the HTTP cache headers of each response.
                        cacheMode = WebSettings.LOAD_DEFAULT
                        
                        setRenderPriority(WebSettings.RenderPriority.HIGH)
                        setDatabaseEnabled(true)
                        blockNetworkImage = false
                        blockNetworkLoads = false
                        setLoadsImagesAutomatically(true)
                        // Media on the page can start playing without a tap.
                        mediaPlaybackRequiresUserGesture = false
                        setSupportMultipleWindows(true)
                        
                        // Layout and text rendering
                        setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING)
                    }

                    // View appearance
                    isVerticalScrollBarEnabled = false
                    isHorizontalScrollBarEnabled = false
                    // A transparent background lets the Compose surface show through while alpha
                    // is still fading in.
                    setBackgroundColor(android.graphics.Color.TRANSPARENT)
                    
                    setOverScrollMode(View.OVER_SCROLL_NEVER)

                    isScrollContainer = true
                    // Returning false leaves each touch unconsumed, so the WebView's own scrolling
                    // and clicks still handle it.
                    setOnTouchListener { _, _ -> false } // Allow all touch events to pass through

                    webChromeClient = object : WebChromeClient() {}

                    // Track page loading and errors
                    webViewClient = object : WebViewClient() {
                        // Called for each main-frame load. It points the bridge at the new page
                        // before that page's scripts can call it, and hides the view again.
                        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                            // The bridge takes invoices only from the page now in the main frame
                            invoiceBridge.pageUrl = url
                            isPageReady = false
                        }

                        // The default WebViewClient calls this legacy overload only for main-frame
                        // failures, so a failing subresource never reaches it.
                        override fun onReceivedError(
                            view: WebView?,
                            errorCode: Int,
                            description: String?,
                            failingUrl: String?
                        ) {
                            // Detect fatal errors (timeout, DNS, connection) -> show service unavailable
                            val isFatal = errorCode == ERROR_TIMEOUT || errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_IO || errorCode == ERROR_PROXY_AUTHENTICATION || errorCode == ERROR_FAILED_SSL_HANDSHAKE
                            // Any other code, such as ERROR_BAD_URL or ERROR_UNSUPPORTED_SCHEME,
                            // leaves the current page on screen.
                            if (isFatal) {
                                serviceErrorMessage = description
                                isServiceUnavailable = true
                            }
                        }

                        // Reports the URL after every finish, including reloads of the same page,
                        // and also syncs currentUrl without waiting for the poller.
                        override fun onPageFinished(view: WebView?, url: String?) {
                            val nonNullUrl = url ?: ""
                            if (url != null) {
                                currentUrl = url
                            }
                            onUrlChanged(nonNullUrl)
                            // On either portal host, each newly finished document gets a
                            // window.AndroidAuth object and an AUTH_SUCCESS message posted to
                            // itself, because a new document starts without the earlier one's
                            // globals.
                            if (nonNullUrl.contains("dash.carrier.example", ignoreCase = true) || nonNullUrl.contains("my.carrier.example", ignoreCase = true)) {
                                val js = """
                                    (function() {
                                        window.AndroidAuth = {
                                            isLoggedIn: function() { return true; },
                                            getToken: function() { return 'webview'; }
                                        };
                                        if (window.postMessage) {
                                            window.postMessage(JSON.stringify({type: 'AUTH_SUCCESS', token: 'webview'}), '*');
                                        }
                                    })()
                                """.trimIndent()
                                // The script's result is discarded.
                                view?.evaluateJavascript(js) { /* no-op */ }
                            }
                            // Runs on a fresh MainScope that is not tied to this composable, so
                            // the 80 ms delay finishes even if the screen has left composition.
                            kotlinx.coroutines.MainScope().launch {
                                delay(80)
                                isPageReady = true
                            }
                            // Runs 120 ms after the finish, after isPageReady is set at 80 ms. It
                            // creates a viewport meta tag if the page has none, then fixes the
                            // width to the device and the scale to 1 with user zoom off,
                            // consistent with setSupportZoom(false).
                            view?.postDelayed({
                                view.evaluateJavascript("(function(){var m=document.querySelector('meta[name=viewport]');if(!m){m=document.createElement('meta');m.name='viewport';document.head.appendChild(m);}m.setAttribute('content','width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no, viewport-fit=cover');})();", null)
                            }, 120)
                        }

                        // A missing response counts as code 0, which falls outside the 5xx check.
                        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                            val code = errorResponse?.statusCode ?: 0
                            // Only the page itself failing replaces it; a failing image or script doesn't
                            if (code in 500..599 && request?.isForMainFrame == true) {
                                serviceErrorMessage = errorResponse?.reasonPhrase
                                isServiceUnavailable = true
                            }
                        }
                    }

                    // Set auth token as cookie if provided
                    if (authToken != null) {
                        // Runs only when a token is given, and before loadUrl below, so the cookie
                        // is already stored for the first request.
                        val cookieManager = CookieManager.getInstance()
                        cookieManager.setAcceptCookie(true)
                        // Also allows third-party cookies for this WebView instance only.
                        cookieManager.setAcceptThirdPartyCookies(this, true)

                        // The cookie covers every subdomain of the portal domain. Secure limits it
                        // to https requests, and HttpOnly hides it from page scripts.
                        val cookieString = "auth_token=$authToken; Path=/; Domain=.carrier.example; Secure; HttpOnly"
                        cookieManager.setCookie("https://my.carrier.example", cookieString)

                        // alternative for AJAX requests
                        this.evaluateJavascript("""
                            (function() {
                                if (typeof XMLHttpRequest !== 'undefined') {
                                    var originalOpen = XMLHttpRequest.prototype.open;
                                    XMLHttpRequest.prototype.open = function(method, url, async, user, password) {
                                        this.setRequestHeader = function(header, value) {
                                            if (header.toLowerCase() === 'authorization') {
                                                return;
                                            }
                                            var originalSetRequestHeader = XMLHttpRequest.prototype.setRequestHeader;
                                            originalSetRequestHeader.call(this, header, value);
                                        };
                                        this.addEventListener('loadstart', function() {
                                            this.setRequestHeader('Authorization', 'Bearer $authToken');
                                        });
                                        return originalOpen.apply(this, arguments);
                                    };
                                }
                            })();
                        """.trimIndent(), null)
                    }

                    // Loading comes last, so that the clients, the bridge and the cookie are all
                    // in place for the first request.
                    loadUrl(url)
                    // Storing the instance recomposes the screen, which attaches the lifecycle
                    // observer and the URL poller to it.
                    webView = this
                    // Called once for each WebView built, including the new one built after an
                    // offline or error screen.
                    onWebViewCreated(this)
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = pageAlpha }
                .padding(bottom = if (shouldShowBottomNav) 80.dp else 0.dp),
            // Leaving the screen (or the error and offline screens replacing it) ends this WebView
            onRelease = { view -> view.destroy() },
            update = { view ->
                // Ensure content doesn't overlap navigation bar
                if (shouldShowBottomNav) {
                    // This is view padding in pixels, applied on top of the 80 dp modifier
                    // padding, so the bottom gap is larger than 80 dp.
                    view.setPadding(0, 0, 0, 80)
                } else {
                    view.setPadding(0, 0, 0, 0)
                }
            }
        )
        // Covers the WebView area with the surface color until the page is ready, keeping the same
        // bottom gap so the navigation area stays visible.
        if (!isPageReady) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(bottom = if (shouldShowBottomNav) 80.dp else 0.dp),
                contentAlignment = Alignment.Center
            ) {
                // The spinner is centered in the covered area and disappears as soon as
                // isPageReady turns true.
                CircularProgressIndicator(
                    color = MaterialTheme.colorScheme.primary,
                    strokeWidth = 4.dp
                )
            }
        }
        }
    }
}
