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
		// A single-select pick passes its dependency mapping on; the Boolean argument is ignored.
		onSetFieldValue(dataValue.displayValue, dataValue.actualValue, dataValue.mapDependency)
		showPickListSheet.value = false
	}
}
