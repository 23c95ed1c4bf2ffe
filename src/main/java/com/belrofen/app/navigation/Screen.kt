/*
 * Lists the client-area sections. MainScreen turns them into NavHost destinations and NativeBar
 * into bar items, and each pairs a navigation route with the web page to load, a label string
 * resource and an icon.
 */
package com.belrofen.app.navigation

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.ui.graphics.vector.ImageVector
import com.belrofen.app.R

/**
 * The main screen's sections, each a page of the client area; Dashboard is the start.
 */
enum class Screen(val route: String, val url: String, @StringRes val label: Int, val icon: ImageVector) {
    /**
     * Entry order is the bar's order, since MainScreen maps Screen.entries in sequence. Routes
     * must stay unique because both the NavHost destinations and the bar's selected item are
     * matched by route string.
     */
    Dashboard("dashboard", "https://my.carrier.example", R.string.dashboard, Icons.Filled.Home),
    Services("services", "https://my.carrier.example/services", R.string.services, Icons.Filled.Build),
    Domains("domains", "https://my.carrier.example/domains", R.string.domains, Icons.Filled.Search),
    Financial("financial", "https://my.carrier.example/invoices/my-invoices", R.string.financial, Icons.Filled.ShoppingCart),
    Support("support", "https://my.carrier.example/support", R.string.support, Icons.Filled.Email)
}
