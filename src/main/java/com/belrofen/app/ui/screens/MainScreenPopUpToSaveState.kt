/*
 * Makes a popUpTo call save the state of popped destinations so it can be restored later.
 */
package com.belrofen.app.ui.screens

import androidx.navigation.PopUpToBuilder

internal object MainScreenPopUpToSaveState : (PopUpToBuilder) -> Unit {
    override fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.saveState = true
    }
}
