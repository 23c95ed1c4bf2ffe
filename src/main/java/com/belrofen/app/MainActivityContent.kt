/*
 * Chooses the app's top-level screen from a first-launch flag and two remembered state values,
 * inside the app theme and a full-size background surface. MainTheme wraps MainSurface, which
 * hosts MainActivityContent. The screen callbacks only move forward: onboarding or splash leads to
 * the main screen, and no shown path sets either flag back.
 */
package com.belrofen.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.belrofen.app.ui.screens.MainScreen
import com.belrofen.app.ui.screens.OnboardingScreen
import com.belrofen.app.ui.screens.SplashScreen
import com.belrofen.app.ui.theme.BelroFenTheme
import com.belrofen.app.utils.PreferencesManager

@Composable
fun MainTheme() {
    BelroFenTheme {
        MainSurface()
    }
}

@Composable
fun MainSurface() {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        MainActivityContent()
    }
}

@Composable
fun MainActivityContent() {
    val context = LocalContext.current
    // remember keeps one PreferencesManager per composition instead of building a new one on every
    // recomposition.
    val preferencesManager = remember { PreferencesManager(context) }
    // Read only once and kept across recompositions. Later preference changes don't update it;
    // only onFinish clears it.
    val showOnboarding = remember { mutableStateOf(preferencesManager.isFirstLaunch()) }
    // Starts false, so a returning user sees the splash first; both callbacks only ever set it
    // true.
    val showMainApp = remember { mutableStateOf(false) }
    
    // Onboarding on first launch, otherwise the splash screen until it hands over to the main screen
    when {
        // Checked first, so onboarding wins over the main screen while both flags are true.
        showOnboarding.value -> {
            OnboardingScreen(
                onFinish = {
                    preferencesManager.setFirstLaunchCompleted()
                    showOnboarding.value = false
                    showMainApp.value = true
                }
            )
        }
        // Reached from onboarding's onFinish as well as the splash callback, so finishing
        // onboarding skips the splash.
        showMainApp.value -> {
            MainScreen()
        }
        else -> {
            SplashScreen(
                onSplashComplete = {
                    showMainApp.value = true
                }
            )
        }
    }
}
