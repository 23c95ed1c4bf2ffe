package com.belrofen.app.widget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.belrofen.app.R

/**
 * onSave runs only when the URL passes the scheme check. Wi-Fi-only starts checked.
 */
@Composable
private fun WidgetConfigContent(
    onSave: (url: String, wifiOnly: Boolean) -> Unit,
) {
    // TextFieldValue holds the cursor and selection along with the text.
    var url by remember { mutableStateOf(TextFieldValue("https://")) }
    var wifiOnly by remember { mutableStateOf(true) }
    var showError by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.widget_config_title),
            style = MaterialTheme.typography.headlineSmall,
        )

        // Any edit clears the error flag, so the red state and the message stay only until the
        // user types again.
        OutlinedTextField(
            value = url,
            onValueChange = {
                url = it
                showError = false
            },
            label = { Text(stringResource(R.string.widget_config_url_label)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            isError = showError,
        )

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Checkbox(
                checked = wifiOnly,
                onCheckedChange = { wifiOnly = it },
            )
            Text(stringResource(R.string.widget_config_wifi_only))
        }

        if (showError) {
            Text(
                text = stringResource(R.string.widget_config_error),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Inside spacedBy(16.dp) the spacer counts as its own item, so the gap above the button is
        // 16 + 8 + 16 = 40dp.
        Spacer(Modifier.size(8.dp))
        Button(
            onClick = {
                // Only http(s) URLs are accepted
                val trimmed = url.text.trim()
                if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
                    onSave(trimmed, wifiOnly)
                } else {
                    // Nothing is saved on this path, and the field is marked as an error.
                    showError = true
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.widget_config_save))
        }
    }
}
