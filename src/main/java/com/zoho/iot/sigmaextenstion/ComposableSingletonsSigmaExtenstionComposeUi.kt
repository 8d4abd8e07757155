package com.zoho.iot.sigmaextenstion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.zoho.iot.R

/**
 * ComposableSingletonsSigmaExtenstionComposeUi - A collection of singleton composable lambdas for SigmaExtenstion
 * 
 * This object holds composable lambdas used by the SigmaExtenstion UI.
 * They are created once and shared, so they aren't recreated on recomposition.
 */
internal object ComposableSingletonsSigmaExtenstionComposeUi {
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
     * topAppBarActions - Composable for the TopAppBar actions area
     * 
     * An empty actions slot for the TopAppBar.
     */
    internal val topAppBarActions: @Composable RowScope.() -> Unit = {
    }
}
