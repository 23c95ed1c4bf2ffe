/*
 * Builds navigation options that pop everything above the graph's start destination, saving its
 * state, then reuse the top entry instead of duplicating it.
 */
package com.belrofen.app.ui.screens

import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder

internal class MainScreenRestoreOptions(
    private val navController: NavHostController
) : (NavOptionsBuilder) -> Unit {
    override fun invoke(navigate: NavOptionsBuilder) {
        navigate.popUpTo(navController.graph.findStartDestination().id, MainScreenPopUpToSaveState)
        navigate.launchSingleTop = true
        // Restores any state saved earlier for the target route, so returning to it brings back
        // its previous back stack.
        navigate.restoreState = true
    }
}
