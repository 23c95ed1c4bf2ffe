/*
 * Offline form of ServiceUnavailableScreen with a fixed Romanian message. Its retry goes straight
 * to the caller.
 */
package com.belrofen.app.ui.screens

import androidx.compose.runtime.Composable

/**
 * Shown by WebViewScreen while the device is offline.
 */
@Composable
fun NoInternetScreen(onRetry: () -> Unit) {
    ServiceUnavailableScreen(
        errorMessage = "Nu există conexiune la internet. Verifică rețeaua și încearcă din nou.",
        onRetry = onRetry
    )
}
