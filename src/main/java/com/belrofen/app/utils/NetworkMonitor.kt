/*
 * Exposes connectivity as a StateFlow<Boolean> owned by the calling composable. It is seeded from
 * the active network's capabilities and then driven by a default-network callback that lives as
 * long as the effect.
 */
package com.belrofen.app.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * True while the default network has internet, from ConnectivityManager's default-network
 * callback; the callback is unregistered when the caller leaves composition.
 */
@Composable
fun rememberNetworkMonitor(): StateFlow<Boolean> {
    val context = LocalContext.current
    // Remembered, so the system service is looked up once per composition rather than on every
    // recomposition.
    val connectivityManager = remember {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }
    val isOnline = remember {
        // The starting value requires the internet capability. With no active network the
        // capabilities are null and the flow starts false.
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        MutableStateFlow(capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true)
    }
    DisposableEffect(connectivityManager) {
        val callback = object : ConnectivityManager.NetworkCallback() {
            // Later updates ignore capabilities: any available default network counts as online.
            override fun onAvailable(network: Network) {
                isOnline.value = true
            }

            override fun onLost(network: Network) {
                isOnline.value = false
            }
        }
        // This callback follows only the system's default network, not every network on the
        // device.
        connectivityManager.registerDefaultNetworkCallback(callback)
        // Unregistering on dispose stops updates to a flow nobody collects any more and releases
        // the callback.
        onDispose { connectivityManager.unregisterNetworkCallback(callback) }
    }
    return isOnline
}
