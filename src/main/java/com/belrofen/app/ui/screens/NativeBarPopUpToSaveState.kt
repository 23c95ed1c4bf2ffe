/*
 * Makes a popUpTo call save popped destinations' state so restoreState can bring it back.
 */
package com.belrofen.app.ui.screens

import androidx.navigation.PopUpToBuilder

internal object NativeBarPopUpToSaveState : (PopUpToBuilder) -> Unit {
    override fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.saveState = true
    }
}
