/*
 * Bottom navigation bar for MainScreen. It observes the nav controller's current back-stack entry
 * and marks the item whose route matches it, while each item's click is handled by
 * NativeBarNavigation.
 */
package com.belrofen.app.ui.screens

import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import androidx.navigation.compose.currentBackStackEntryAsState

/**
 * The main screen's bottom bar; each item switches to its section with saved state.
 */
@Composable
fun NativeBar(navController: NavController, items: List<NavItem>, modifier: Modifier = Modifier) {
    // Collected as state, so each navigation recomposes the bar and moves the selection. Before
    // the graph has an entry, backStackEntry is null and no item is selected.
    val backStackEntry by navController.currentBackStackEntryAsState()
    NavigationBar(modifier = modifier) {
        // The icon has a null content description because the text label under it already names
        // the section.
        items.forEach { item ->
            NavigationBarItem(
                selected = backStackEntry?.destination?.route == item.route,
                onClick = NativeBarNavigation(navController, item),
                icon = { Icon(item.icon, contentDescription = null) },
                label = { Text(item.label) }
            )
        }
    }
}
