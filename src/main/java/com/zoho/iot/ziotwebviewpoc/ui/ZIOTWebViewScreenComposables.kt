/*
 * Shares one back-arrow icon composable for reuse.
 */
package com.zoho.iot.ziotwebviewpoc.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ZIOTWebViewScreenComposables {
    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and "Back" is its content
     * description.
     */
    val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
}
