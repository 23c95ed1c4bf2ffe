/*
 * Hosts the client area. There is one NavHost destination per Screen, each a WebViewScreen, and
 * NativeBar is overlaid at the bottom. The most recently created WebView is kept in state, and the
 * page URL it reports is mirrored into currentWebViewUrl, which decides whether the bar shows. A
 * LaunchedEffect keyed on the target URL, the login flag and the WebView applies one-off requests
 * once a WebView exists.
 */
package com.belrofen.app.ui.screens

import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.belrofen.app.navigation.Screen

/**
 * The client area's sections in a NavHost, each a WebViewScreen on its page, under the bottom
 * bar. A target URL is loaded in the current section's WebView and then reported as consumed.
 */
@Composable
fun MainScreen(
    authToken: String? = null,
    justLoggedIn: Boolean = false,
    targetUrl: String? = null,
    onTargetUrlConsumed: () -> Unit = MainScreenNoOp
) {
    val navController = rememberNavController()
    // Holds the URL the WebView reported last. It starts empty, so the bar shows before the first
    // report.
    val currentWebViewUrl = remember { mutableStateOf("") }
    // Replaced whenever a destination creates its WebView, so it refers to the section created
    // most recently.
    var webView by remember { mutableStateOf<WebView?>(null) }
    // stringResource is called here inside composition, so the labels follow the current locale.
    val items = Screen.entries.map { NavItem(it.route, stringResource(it.label), it.icon) }

    // Restarts whenever a key changes, including when switching sections produces a new WebView.
    // While no WebView exists the request waits, and it is applied once one is created.
    LaunchedEffect(targetUrl, justLoggedIn, webView) {
        val view = webView ?: return@LaunchedEffect
        if (targetUrl != null) {
            view.loadUrl(targetUrl)
            // The caller is told the URL was used so it can reset its value. While targetUrl stays
            // non-null, every restart of this effect loads it again.
            onTargetUrlConsumed()
        } else if (justLoggedIn) {
            // A fresh sign-in starts on the dashboard with nothing behind it.
            navController.navigate(Screen.Dashboard.route, MainScreenNavOptions)
            // After a fresh login the same callback signals that the dashboard navigation was
            // done, even though no URL was loaded.
            onTargetUrlConsumed()
        }
    }

    // The bar is hidden where WebViewScreen drops its bottom padding.
    val url = currentWebViewUrl.value
    // Matching ignores case, so a reported URL containing "/AUTH/login" also hides the bar.
    val showBar = !url.contains("/auth", ignoreCase = true) &&
        !url.contains("serverweb.hosting.example:2083", ignoreCase = true)

    Box(modifier = Modifier.fillMaxSize()) {
        // The start destination is fixed at Dashboard, whatever section was open before.
        NavHost(navController = navController, startDestination = Screen.Dashboard.route) {
            Screen.entries.forEach { screen ->
                composable(screen.route) {
                    // Every destination passes the same callbacks, so whichever section is showing
                    // drives both the shared WebView reference and the URL state.
                    WebViewScreen(
                        url = screen.url,
                        authToken = authToken,
                        onWebViewCreated = { webView = it },
                        onUrlChanged = MainScreenWebViewUrlUpdate(currentWebViewUrl),
                        onBackToServices = MainScreenNavigateToServices(navController)
                    )
                }
            }
        }
        // Drawn after the NavHost inside the Box, so the bar sits on top of the web content rather
        // than shrinking it.
        if (showBar) {
            NativeBar(navController, items, Modifier.align(Alignment.BottomCenter))
        }
    }
}
