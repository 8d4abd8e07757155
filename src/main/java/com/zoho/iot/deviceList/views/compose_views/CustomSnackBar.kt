/*
 * The app's global banner snackbar, with colours chosen against the current theme mode.
 */
package com.zoho.iot.deviceList.views.compose_views

import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The global banner: the host's current message with a Refresh action. The action dismisses the
 * message and then calls onActionClick. Colours follow isDarkTheme.
 */
@Composable
fun CustomSnackBar(
    snackbarHostState: SnackbarHostState,
    isDarkTheme: Boolean,
    onActionClick: () -> Unit,
) {
    // The colours are the inverse of the theme: a dark theme gets a light banner and a light theme
    // a dark one, so the banner stands out from the page.
    val containerColor = if (isDarkTheme) Color(0xFFE3E3E3) else Color(0xFF2F3033)
    val contentColor = if (isDarkTheme) Color(0xFF1B1B1F) else Color(0xFFF1F0F4)
    // The action colour switches along with the container, so the Refresh text keeps its contrast
    // in both modes.
    val actionColor = if (isDarkTheme) Color(0xFF0B57D0) else Color(0xFFA8C7FA)
    // This draws only while the host state has a current message. The action calls dismiss first,
    // which ends the showSnackbar call waiting on that message, and only then runs onActionClick.
    SnackbarHost(hostState = snackbarHostState) { data ->
        Snackbar(
            action = {
                TextButton(onClick = {
                    data.dismiss()
                    onActionClick()
                }) { Text(text = "Refresh", color = actionColor) }
            },
            containerColor = containerColor,
            contentColor = contentColor,
        ) { Text(text = data.visuals.message) }
    }
}
