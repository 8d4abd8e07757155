/*
 * Draws one single-select pick list row in a lazy list: it takes items[index], so index must be
 * within items, and marks the row selected when its displayValue equals selectedValue. DropDownUi
 * gets false for its second flag.
 */
package com.zoho.iot.custommodule.customCompose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zoho.iot.custommodule.custommodulemodel.MapDependencyData
import com.zoho.iot.custommodule.custommodulemodel.PickListInsideData

@Composable
fun LazyItemScope.DropDownItemContent(
	index: Int,
	items: List<PickListInsideData>,
	selectedValue: String,
	onSetFieldValue: (String, String, List<MapDependencyData>) -> Unit,
	showPickListSheet: MutableState<Boolean>
) {

	val dataValue = items[index]
	val selected = dataValue.displayValue == selectedValue

	// Keyed on the callback and item, so recompositions reuse the same action instance.
	val onClick = remember(onSetFieldValue, dataValue) {
		PickListItemAction(onSetFieldValue, dataValue, showPickListSheet)
	}

	DropDownUi(
		dataValue,
		false,
		selected,
		onClick
	)

}
