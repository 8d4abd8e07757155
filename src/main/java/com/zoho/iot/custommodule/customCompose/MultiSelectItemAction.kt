/*
 * A click handler object for a multi-select row. It adds or removes the option in the shared
 * selection set, then writes the whole set back to the field.
 */
package com.zoho.iot.custommodule.customCompose

import androidx.compose.runtime.snapshots.SnapshotStateSet
import com.zoho.iot.custommodule.custommodulemodel.MapDependencyData
import com.zoho.iot.custommodule.custommodulemodel.PickListInsideData

class MultiSelectItemAction(
	private val selectedValues: SnapshotStateSet<String>,
	private val dataValue: PickListInsideData,
	private val onSetFieldValue: (String, String, List<MapDependencyData>) -> Unit,
) : (Boolean) -> Unit {
	override fun invoke(checked: Boolean) {
		// Options are keyed by their display value, so two options with the same text share one
		// entry in the set.
		if (checked) selectedValues.add(dataValue.displayValue) else selectedValues.remove(dataValue.displayValue)
		// The field holds every selected value, comma-joined; the sheet stays open for more picks.
		val joined = selectedValues.joinToString(",")
		// Unchecking the last selected value writes an empty string to the field.
		onSetFieldValue(joined, joined, ArrayList())
	}
}
