/*
 * Draws one multi-select pick list row in a lazy list, checked when selectedValues contains its
 * displayValue. DropDownUi gets true for its second flag and a MultiSelectItemAction that shares
 * the same state set.
 */
package com.zoho.iot.custommodule.customCompose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateSet
import com.zoho.iot.custommodule.custommodulemodel.MapDependencyData
import com.zoho.iot.custommodule.custommodulemodel.PickListInsideData

@Composable
fun LazyItemScope.MultiSelectItemContent(
	index: Int,
	items: List<PickListInsideData>,
	selectedValues: SnapshotStateSet<String>,
	onSetFieldValue: (String, String, List<MapDependencyData>) -> Unit,
) {

	val dataValue = items[index]
	// Reading the snapshot set during composition makes this row recompose when the set's contents
	// change.
	val selected= selectedValues.contains(dataValue.displayValue)

	val onClick =
		remember(dataValue, onSetFieldValue) {
			MultiSelectItemAction(
				selectedValues,
				dataValue,
				onSetFieldValue
			)
		}

	DropDownUi(
		dataValue,
		true,
		selected,
		onClick
	)

}
