/*
 * A row composable for one pick-list option, used by both single-select and multi-select sheets.
 */
package com.zoho.iot.custommodule.customCompose

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zoho.iot.custommodule.custommodulemodel.PickListInsideData

// One pick-list row: a check box for multi-select, a radio button for single-select. The whole
// row is the tap target and hands onClick the new checked state.
@Composable
fun DropDownUi(
	data: PickListInsideData,
	isMulti: Boolean,
	selected: Boolean,
	onClick: (Boolean) -> Unit
) {
	// Both branches make the whole row the click target. toggleable gives the row checkbox
	// semantics for accessibility, and selectable gives it radio-button semantics.
	val rowModifier = if (isMulti) {
		// toggleable passes the negated value to onClick, so tapping a checked row reports false.
		Modifier.toggleable(value = selected, onValueChange = onClick)
	} else {
		// selectable's onClick takes no argument, so the new state is computed here as !selected.
		// Tapping an already selected radio row therefore reports false rather than true.
		Modifier.selectable(selected = selected, onClick = { onClick(!selected) })
	}
	Row(
		modifier = rowModifier
			.fillMaxWidth()
			.padding(horizontal = 16.dp, vertical = 4.dp),
		verticalAlignment = Alignment.CenterVertically
	) {
		// weight(1f) gives the label all the space left over, which pushes the control to the end
		// of the row.
		Text(
			text = data.displayValue,
			style = MaterialTheme.typography.bodyLarge,
			modifier = Modifier.weight(1f)
		)
		Spacer(Modifier.width(8.dp))
		if (isMulti) {
			// onCheckedChange is null so the box is not a second click target, and the row's
			// modifier handles every tap.
			Checkbox(checked = selected, onCheckedChange = null)
		} else {
			// onClick is null for the same reason: only the row receives taps.
			RadioButton(selected = selected, onClick = null)
		}
	}
}
