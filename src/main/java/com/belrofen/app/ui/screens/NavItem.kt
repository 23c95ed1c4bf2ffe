/*
 * Value holding a route string, a text label and a vector icon for one navigation entry.
 */
package com.belrofen.app.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

data class NavItem(
    val route: String,
    val label: String,
    val icon: ImageVector
)
