/*
 * A centred notice for views that have no mobile version: a large icon above a title and a
 * description. The caller's modifier sizes and places the whole column.
 */
package com.zoho.iot.composeui.commonui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MobileOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Where an unsupported view is shown. */
enum class UnsupportedViewContainer {
    /**
     * This is the only container kind, and it is the default value of the composable's
     * unsupportedViewType.
     */
    Page,
}

/** Tells that a view is not available on mobile: an icon of the given size, a title and a description. */
@Composable
fun UnsupportedViewComposable(
    modifier: Modifier = Modifier,
    title: String,
    description: String,
    unsupportedViewType: UnsupportedViewContainer = UnsupportedViewContainer.Page,
    size: Dp = 120.dp,
) {
    // Arrangement.Center only centres the content vertically when the caller's modifier gives the
    // column more height than the content needs.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // contentDescription is null, so screen readers skip the icon and announce only the title
        // and description.
        Icon(
            imageVector = Icons.Outlined.MobileOff,
            contentDescription = null,
            modifier = Modifier.size(size),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The title uses onSurface, while the icon and description use onSurfaceVariant, so the
        // title reads as the strongest element.
        Text(
            text = title,
            modifier = Modifier.padding(top = 12.dp),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
        )
        // The 16 dp side padding keeps long centred descriptions away from the edges. The top gap
        // is only 4 dp, so the description sits close to the title.
        Text(
            text = description,
            modifier = Modifier.padding(top = 4.dp, start = 16.dp, end = 16.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}
