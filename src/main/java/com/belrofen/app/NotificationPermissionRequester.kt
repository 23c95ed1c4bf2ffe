/*
 * Composable side effect with no UI of its own. On Android 13 and later it checks the notification
 * permission once, when it enters composition, and launches the system request only if the
 * permission is missing.
 */
package com.belrofen.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/**
 * Asks once for POST_NOTIFICATIONS on Android 13 and later, when it is not granted yet.
 */
@Composable
fun NotificationPermissionRequester() {
    // Below API 33 notifications need no runtime grant, so the function returns before it
    // registers a launcher or starts the effect.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    val context = LocalContext.current
    // The result callback is empty, so a denial is neither reported nor asked again by this code.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Keyed on Unit, so the check runs once each time this enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted) launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
