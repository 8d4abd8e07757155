/*
 * Builds the rows of the filter value lists: a generic check-box row fed by
 * AllowedValuePopulateData, and a placeholder row for an empty list. A row keeps no state; it only
 * reports the wanted tick and its item. The caller must update isSelected and recompose before the
 * box changes.
 */
package records.filter.pickers

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zoho.iot.R

/** What one selectable row shows: its value, an icon address (may be empty), its name and whether it is ticked. */
data class AllowedValuePopulateData<T>(
    val item: T,
    val icon: String,
    val name: String,
    val isSelected: Boolean
)

/**
 * One row of a value list: a check box and the name. A tap anywhere on the row reports the new
 * ticked state with the row's value. Long lists ([isLsView]) use lower rows.
 */
@Composable
fun <T> MembersFieldSelectionComposable(
    isLsView: Boolean,
    populateData: AllowedValuePopulateData<T>,
    fieldValueSelected: (Boolean, T) -> Unit
) {
    /**
     * A tap on the row reports the inverse of the current tick: with isSelected false it sends
     * (true, item).
     */
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { fieldValueSelected(!populateData.isSelected, populateData.item) }
            .padding(horizontal = 8.dp, vertical = if (isLsView) 0.dp else 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The check box handles its own taps, so a tap on it reports once, through
        // onCheckedChange, and not a second time through the row.
        Checkbox(
            checked = populateData.isSelected,
            onCheckedChange = { fieldValueSelected(it, populateData.item) }
        )
        Text(
            text = populateData.name,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

/** The row shown when a value list has nothing to show. */
@Composable
fun NoRecordFound() {
    // 50dp high, the same as the least height of the pickers' list, so an empty list keeps that
    // size.
    Box(modifier = Modifier.fillMaxWidth().height(50.dp), contentAlignment = Alignment.Center) {
        Text(
            text = stringResource(R.string.no_entry),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
