/*
 * Options for bar navigation, with the same settings as MainScreenRestoreOptions: pop to the start
 * destination while saving state, single top, and restore state.
 */
package com.belrofen.app.ui.screens

import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavOptionsBuilder

internal class NativeBarNavOptions(
    private val navController: NavController
) : (NavOptionsBuilder) -> Unit {
    override fun invoke(navigate: NavOptionsBuilder) {
        // findStartDestination follows nested graphs down to a concrete destination, so its id is
        // a real back stack entry.
        navigate.popUpTo(navController.graph.findStartDestination().id, NativeBarPopUpToSaveState)
        navigate.launchSingleTop = true
        navigate.restoreState = true
    }
}
