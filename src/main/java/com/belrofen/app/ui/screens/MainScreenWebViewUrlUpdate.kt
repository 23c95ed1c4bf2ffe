/*
 * Callback that writes each reported URL into a Compose state, so readers of that state recompose.
 */
package com.belrofen.app.ui.screens

import androidx.compose.runtime.MutableState

internal class MainScreenWebViewUrlUpdate(
    private val currentWebViewUrl: MutableState<String>
) : (String) -> Unit {
    override fun invoke(url: String) {
        currentWebViewUrl.value = url
    }
}
