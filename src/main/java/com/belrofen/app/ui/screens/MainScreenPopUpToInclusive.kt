/*
 * Makes a popUpTo call also remove its target destination from the back stack.
 */
package com.belrofen.app.ui.screens

import androidx.navigation.PopUpToBuilder

internal object MainScreenPopUpToInclusive : (PopUpToBuilder) -> Unit {
    override fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.inclusive = true
    }
}
