/*
 * Two building blocks for dashboard widgets: a clickable, coloured, rounded card that lays its
 * content out in a column, and a one-line title.
 */
package com.zoho.iot.dashboard_mvi

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// The frame of a dashboard widget: a rounded card in the widget's colour; a tap anywhere on it
// calls onClick.
@Composable
fun CommonCard(
    containerColor: Color,
    onClick: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // Passing onClick to Card makes the whole card a single click target. The card is inset 12 dp
    // at the sides and 6 dp above and below, so cards stacked in a column sit 6 + 6 = 12 dp apart.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = containerColor),
        content = content
    )
}

// The title row of a dashboard widget.
@Composable
fun WidgetCommonHeader(title: String) {
    // maxLines 1 with an ellipsis keeps a long title on one line, so the header's height does not
    // grow with the title's length.
    Text(
        text = title,
        style = MaterialTheme.typography.titleMedium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp)
    )
}
