/*
 * Navigates to the Services route using MainScreenRestoreOptions, which pops back to the start
 * destination while saving and restoring state.
 */
package com.belrofen.app.ui.screens

import androidx.navigation.NavHostController
import com.belrofen.app.navigation.Screen

internal class MainScreenNavigateToServices(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        navController.navigate(Screen.Services.route, MainScreenRestoreOptions(navController))
    }
}
