package com.belrofen.app.ui.screens

import androidx.navigation.NavOptionsBuilder

internal object MainScreenNavOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(navigate: NavOptionsBuilder) {
        // Destination id 0 together with inclusive pop clears the whole back stack
        navigate.popUpTo(0, MainScreenPopUpToInclusive)
        // Prevents a second copy of the destination when it is already on top.
        navigate.launchSingleTop = true
    }
}
