/*
 * Lets the user set a URL and a Wi-Fi-only flag for one home-screen widget instance, then stores
 * that setting and starts monitoring. The activity reads the widget id from its launching intent
 * and finishes at once if there is none; otherwise it shows the Compose form. The form checks the
 * URL itself and passes a trimmed value to onSave. The activity then saves the config, refreshes
 * the widget, calls the worker's periodic and immediate scheduling, and returns RESULT_OK with the
 * same widget id.
 */
package com.belrofen.app.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import com.belrofen.app.ui.theme.BelroFenTheme

@Composable
private fun WidgetConfigContent(
    onSave: (url: String, wifiOnly: Boolean) -> Unit,
) {
    // The field starts prefilled with the scheme. TextFieldValue keeps the cursor and selection as
    // well as the text, so editing does not reset the caret.
    var url by remember { mutableStateOf(TextFieldValue("https://")) }
    var wifiOnly by remember { mutableStateOf(true) }
    // showError is set only by a rejected save and cleared by any edit, so the red field and the
    // message below it last only until the user types again.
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

        OutlinedTextField(
            value = url,
            onValueChange = {
                url = it
                showError = false
            },
            label = { Text(stringResource(R.string.widget_config_url_hint)) },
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

        // The message row is added only while showError is true, so the layout grows by one line
        // after a failed save.
        if (showError) {
            Text(
                text = stringResource(R.string.widget_config_error),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Spacer(Modifier.size(8.dp))
        Button(
            onClick = {
                // Only http(s) URLs are accepted
                val trimmed = url.text.trim()
                if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
                    onSave(trimmed, wifiOnly)
                } else {
                    showError = true
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.widget_config_save))
        }
    }
}

/**
 * The launcher's configure step for a site monitor widget. The result stays CANCELED until a URL
 * is saved, so the launcher drops the widget when the user backs out.
 */
class SiteMonitorWidgetConfigureActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The result is set before the id check, so the early finish below also reports a cancel
        // to the launcher.
        setResult(RESULT_CANCELED)
        // A null intent and a missing extra both end up as INVALID_APPWIDGET_ID.
        val appWidgetId = intent?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            ?: AppWidgetManager.INVALID_APPWIDGET_ID
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        setContent {
            BelroFenTheme {
                Surface(modifier = Modifier.fillMaxSize().padding(24.dp)) {
                    // The config is saved before the widget update and worker calls, so it is
                    // already stored when they run.
                    WidgetConfigContent(onSave = { url, wifiOnly ->
                        SiteMonitorRepository.saveWidgetConfig(this, appWidgetId, SiteMonitorRepository.SiteMonitorConfig(url, wifiOnly))
                        SiteMonitorWidgetUpdater.updateWidget(this, appWidgetId)
                        SiteMonitorWorker.schedulePeriodic(this)
                        SiteMonitorWorker.enqueueImmediate(this, appWidgetId)
                        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
                        finish()
                    })
                }
            }
        }
    }
}
