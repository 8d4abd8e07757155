/*
 * A click handler object for a single-select pick-list row: it sets the field and then hides the
 * sheet.
 */
package com.zoho.iot.custommodule.customCompose

import androidx.compose.runtime.MutableState
import com.zoho.iot.custommodule.custommodulemodel.MapDependencyData
import com.zoho.iot.custommodule.custommodulemodel.PickListInsideData

class PickListItemAction(
	private val onSetFieldValue: (String, String, List<MapDependencyData>) -> Unit,
	private val dataValue: PickListInsideData,
	private val showPickListSheet: MutableState<Boolean>,
) : (Boolean) -> Unit {
	override fun invoke(ignore: Boolean) {
		// A pick-list option has no separate id, so its display value goes as both name and value,
		// with no dependencies; the Boolean argument is ignored.
		onSetFieldValue(dataValue.displayValue, dataValue.displayValue, ArrayList())
		// Writing false hides the sheet that owns this state. Unlike multi-select, one pick ends
		// the selection.
		showPickListSheet.value = false
	}
}
