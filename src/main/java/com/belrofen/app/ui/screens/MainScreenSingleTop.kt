/*
 * Navigation options that reuse the top entry when it already matches the target route.
 */
package com.belrofen.app.ui.screens

import androidx.navigation.NavOptionsBuilder

internal object MainScreenSingleTop : (NavOptionsBuilder) -> Unit {
    override fun invoke(navigate: NavOptionsBuilder) {
        navigate.launchSingleTop = true
    }
}
