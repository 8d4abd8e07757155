package com.zoho.iot.ziotwebviewpoc.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.zoho.iot.sigmaextenstion.SigmaFormViewModel

/**
 * Wrapper around ZIOTWebViewScreen; modifier, title, onBack (null by default) and viewModel are
 * forwarded unchanged.
 */
@Composable
fun ZIOTPocScreen(
    modifier: Modifier = Modifier,
    title: String = "ZIOT Task 1 — ZFramework POC",
    onBack: (() -> Unit)? = null,
    viewModel: SigmaFormViewModel = hiltViewModel(),
) {
    ZIOTWebViewScreen(
        "",
        modifier = modifier,
        title = title,
        onBack = onBack,
        viewModel = viewModel,
    )
}
