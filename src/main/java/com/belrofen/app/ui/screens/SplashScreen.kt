/*
 * Brand splash that starts a one-shot timer when it enters composition and otherwise just centres
 * the logo.
 */
package com.belrofen.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.belrofen.app.R
import kotlinx.coroutines.delay

/**
 * The logo on the brand colour; calls onSplashComplete after a short delay.
 */
@Composable
fun SplashScreen(onSplashComplete: () -> Unit) {
    // Keyed on Unit, so the timer runs once per entry into composition. Leaving earlier cancels
    // the coroutine, and onSplashComplete is then never called.
    LaunchedEffect(Unit) {
        delay(1_500L)
        onSplashComplete()
    }
    Box(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.primary),
        contentAlignment = Alignment.Center
    ) {
        // The content description lets tests find the splash by "Logo".
        Image(painterResource(R.drawable.logo_alb), contentDescription = "Logo", modifier = Modifier.size(96.dp))
    }
}
