/*
 * Click action for a lookup row: it reports the row's name and id with an empty dependency list,
 * then closes the sheet.
 */
package com.zoho.iot.custommodule.customCompose

import androidx.compose.runtime.MutableState
import com.zoho.iot.custommodule.custommodulemodel.LookUpObject
import com.zoho.iot.custommodule.custommodulemodel.MapDependencyData

class LookupItemSelected(
	private val onSetFieldValue: (String, String, List<MapDependencyData>) -> Unit,
	private val dataValue: LookUpObject,
	private val showLookupSheet: MutableState<Boolean>,
) : (Boolean) -> Unit {
	/**
	 * The Boolean argument is never read.
	 */
	override fun invoke(ignore: Boolean) {
		onSetFieldValue(dataValue.name, dataValue.id, ArrayList())
		showLookupSheet.value = false
	}
}
