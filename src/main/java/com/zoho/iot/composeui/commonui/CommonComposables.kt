/*
 * Two shared loading-state composables: an error block with an optional retry button, and a small
 * fixed-size spinner.
 */
package com.zoho.iot.composeui.commonui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/** A load error: the message with its code, and a Retry button when [showRetry] is set. */
@Composable
fun ErrorTextComposable(
    code: Int,
    message: String,
    showRetry: Boolean,
    onRetry: () -> Unit,
    style: TextStyle = MaterialTheme.typography.bodyMedium
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A code of 0 means there is no code, so only the message shows. For example, code 404
        // with "Not found" shows "Not found (404)".
        Text(text = if (code != 0) "$message ($code)" else message, style = style, color = MaterialTheme.colorScheme.error)
        // The button only calls onRetry. Reloading the data and hiding this block are left to the
        // caller.
        if (showRetry) TextButton(onClick = onRetry) { Text("Retry") }
    }
}

/** A small spinner shown while values load. */
@Composable
fun LoaderComposable() {
    // The spinner is always 28 dp with a 2 dp stroke, whatever space the caller gives it.
    CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 2.dp)
}
