/*
 * Full-screen error state with a warning icon, a centred message and a retry button stacked in the
 * middle. Both the message and the retry action come from the caller.
 */
package com.belrofen.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * A message (the load error when there is one) and a retry button.
 */
@Composable
fun ServiceUnavailableScreen(errorMessage: String?, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Decorative icon with no content description, so screen readers hear only the text below
        // it.
        Icon(Icons.Filled.Warning, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(48.dp))
        // A null message falls back to a generic "service unavailable" text. NoInternetScreen
        // always passes its own message.
        Text(
            text = errorMessage ?: "Serviciul nu este disponibil momentan.",
            textAlign = TextAlign.Center
        )
        // The button only calls onRetry. Reloading the page or checking the network again is left
        // to the caller.
        Button(onClick = onRetry) {
            Text("Reîncearcă")
        }
    }
}
