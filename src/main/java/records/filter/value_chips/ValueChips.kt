/*
 * Shows the kept picks of a filter field as a wrapping row of removable chips. Both public views
 * keep only items whose isSelected is set, so values that are only checked and still pending get
 * no chip. Each view maps its type to a label for the shared ValueChips. Removal is only reported:
 * the caller must clear the flag before the chip goes.
 */
package records.filter.value_chips

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zoho.iot.R
import com.zoho.iot.models.commonModel.SelectablePicker
import com.zoho.iot.models.records.SelectableAllowedValue

/** The selected allowed values as chips; a chip's close button hands its value back for removal. */
@Composable
fun ZAllowedValuesChipsView(
    allowedValues: List<SelectableAllowedValue>,
    removeSelectedAllowedValue: (SelectableAllowedValue) -> Unit
) {
    // With no selected values the FlowRow has no children and, padded only at the sides, takes no
    // height.
    ValueChips(allowedValues.filter { it.isSelected }, { it.allowedValue.label }, removeSelectedAllowedValue)
}

/** The selected picks as chips; a chip's close button hands its pick back for removal. */
@Composable
fun ZPickerValuesChipsView(
    picks: List<SelectablePicker>,
    removeSelectedPickerValue: (SelectablePicker) -> Unit
) {
    ValueChips(picks.filter { it.isSelected }, { it.display_value }, removeSelectedPickerValue)
}

@Composable
private fun <T> ValueChips(values: List<T>, label: (T) -> String, onRemove: (T) -> Unit) {
    // Chips wrap onto a new line when the row is full, 6dp apart.
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The chip's own onClick does nothing; only the trailing close button acts, calling
        // onRemove with that value.
        values.forEach { value ->
            AssistChip(
                onClick = {},
                label = {
                    Text(
                        text = label(value),
                        color = MaterialTheme.colorScheme.onSurface,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelMedium
                    )
                },
                trailingIcon = {
                    IconButton(onClick = { onRemove(value) }, modifier = Modifier.size(18.dp)) {
                        // The label goes into the description, so a chip labelled Red reads as
                        // Remove Red to screen readers.
                        Icon(
                            painter = painterResource(R.drawable.close),
                            contentDescription = "Remove ${label(value)}",
                            tint = MaterialTheme.colorScheme.onSurface
                        )
                    }
                },
                shape = RoundedCornerShape(9.dp),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            )
        }
    }
}
