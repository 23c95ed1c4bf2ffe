/*
 * On invoke, navigates to the held item's route with the save-and-restore options from
 * NativeBarNavOptions.
 */
package com.belrofen.app.ui.screens

import androidx.navigation.NavController

internal class NativeBarNavigation(
    private val navController: NavController,
    private val item: NavItem
) : () -> Unit {
    override fun invoke() {
        navController.navigate(item.route, NativeBarNavOptions(navController))
    }
}
