/*
 * Wraps content in MaterialTheme with a light colour scheme whose primary, secondary, background
 * and surface come from colour resources.
 */
package com.belrofen.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.belrofen.app.R

/**
 * The app's Material 3 theme, built from the brand colours in res/values/colors.xml.
 */
@Composable
fun BelroFenTheme(content: @Composable () -> Unit) {
    // Only six colour roles are set. The rest keep lightColorScheme's defaults, and no dark scheme
    // is built.
    val colorScheme = lightColorScheme(
        primary = colorResource(R.color.zapp_red),
        onPrimary = colorResource(R.color.white),
        secondary = colorResource(R.color.zapp_red_dark),
        onSecondary = colorResource(R.color.white),
        background = colorResource(R.color.white),
        surface = colorResource(R.color.white)
    )
    MaterialTheme(colorScheme = colorScheme, content = content)
}
