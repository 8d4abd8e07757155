package com.zoho.iot.ziotwebviewpoc.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Wrapper around ZIOTWebViewScreen; modifier, title and onBack, null by default, are forwarded
 * unchanged.
 */
@Composable
fun ZIOTPocScreen(
    modifier: Modifier = Modifier,
    title: String = "ZIOT Task 1 — ZFramework POC",
    onBack: (() -> Unit)? = null
) {
    ZIOTWebViewScreen(
        "",
        modifier = modifier,
        title = title,
        onBack = onBack
    )
}
