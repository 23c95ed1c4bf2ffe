/*
 * Single static page on the brand colour showing the logo, a welcome text and a start button. The
 * click goes straight to onFinish, and this screen keeps no state of its own, so recording that
 * onboarding is done is left to the caller.
 */
package com.belrofen.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.belrofen.app.R

/**
 * First-launch introduction; its button hands over to the caller.
 */
@Composable
fun OnboardingScreen(onFinish: () -> Unit) {
    // Because background comes before padding, the primary colour fills the whole screen and only
    // the content is inset by 32dp.
    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.primary).padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Decorative here, so it has no content description. SplashScreen shows the same drawable
        // with the description "Logo".
        Image(painterResource(R.drawable.logo_alb), contentDescription = null, modifier = Modifier.size(96.dp))
        Text(
            text = "Bine ai venit! Serviciile, domeniile și facturile tale, într-un singur loc.",
            color = MaterialTheme.colorScheme.onPrimary,
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center
        )
        // The colours are swapped relative to the background so the button stands out against the
        // primary fill.
        Button(
            onClick = onFinish,
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.onPrimary,
                contentColor = MaterialTheme.colorScheme.primary
            )
        ) {
            // AppStartTest finds this button by its displayed text, so changing the string
            // resource means changing those tests too.
            Text(stringResource(R.string.start_now))
        }
    }
}
