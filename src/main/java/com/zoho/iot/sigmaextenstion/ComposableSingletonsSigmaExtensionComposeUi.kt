package com.zoho.iot.sigmaextenstion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.zoho.iot.R

/**
 * ComposableSingletonsSigmaExtensionComposeUi - A collection of singleton composable lambdas for SigmaExtension
 * 
 * This object holds composable lambdas used by the SigmaExtension UI.
 * They are created once and shared, so they aren't recreated on recomposition.
 */
internal object ComposableSingletonsSigmaExtensionComposeUi {
    /**
     * openMenuIcon - Composable for the menu icon
     * 
     * Renders the menu icon at 24dp, tinted with the onSurface color.
     */
    internal val openMenuIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.iot_menu),
            contentDescription = "Open menu",
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.onSurface
        )
    }

    /**
     * backIcon - Composable for the back navigation icon
     * 
     * Renders the back icon at 24dp, tinted with the onSurface color.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.cheveron_left),
            contentDescription = "Back",
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.onSurface
        )
    }

    /**
     * retryTextButtonContent - Content of the retry TextButton
     * 
     * Shows a simple "Retry" text label.
     */
    internal val retryTextButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Retry")
    }
}
