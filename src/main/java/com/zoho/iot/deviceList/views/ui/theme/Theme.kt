/*
 * Builds the app's light Material theme by overriding a few colour roles and remapping the display
 * text styles to smaller sizes.
 */
package com.zoho.iot.deviceList.views.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The screens draw their cards in inverseSurface behind onSurface text, on pages of inverseOnSurface,
// and a disabled value row writes in onTertiary on the surface. inverseSurface is the background's
// white, so a card in it takes onBackground for its content.
private val IOTColorScheme = lightColorScheme(
    background = Color.White,
    inverseSurface = Color.White,
    inverseOnSurface = Gray11,
    onTertiary = Color(0xFF757575),
)

// The display styles set labels and field values, at body sizes: headers and row labels, values, notes.
private val IOTTypography = Typography().run {
    // The three display slots take the title and body styles; for example, displayLarge gets
    // titleSmall's size and weight. All other slots keep Material's defaults.
    copy(displayLarge = titleSmall, displayMedium = bodyMedium, displaySmall = bodySmall)
}

/** The app's theme, around every screen of the start. */
@Composable
fun IOTTheme(content: @Composable () -> Unit) =
    MaterialTheme(colorScheme = IOTColorScheme, typography = IOTTypography, content = content)
