/*
 * Placeholder text for empty inputs. It reads its style and colour from the theme, so it follows
 * the active theme.
 */
package com.zoho.iot.deviceList.views.ui_utils

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Hint text of an empty input field, in the dimmed variant colour.
@Composable
fun PlaceHolderComposable(text: String) {
	Text(
		text = text,
		style = MaterialTheme.typography.bodyMedium,
		color = MaterialTheme.colorScheme.onSurfaceVariant
	)
}
