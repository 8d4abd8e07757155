/*
 * Draws one lookup result row in a lazy list. The row at items[index] is selected when its id
 * equals selectedValue. LookUpComposeListUi also receives the list's current search text.
 */
package com.zoho.iot.custommodule.customCompose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zoho.iot.custommodule.custommodulemodel.LookUpDataList
import com.zoho.iot.custommodule.custommodulemodel.LookUpObject
import com.zoho.iot.custommodule.custommodulemodel.MapDependencyData

@Composable
fun LazyItemScope.LookUpItemContent(
	index: Int,
	items: List<LookUpObject>,
	selectedValue: String,
	dataList: LookUpDataList,
	onSetFieldValue: (String, String, List<MapDependencyData>) -> Unit,
	showLookupSheet: MutableState<Boolean>
) {

	val dataValue = items[index]
	val selected = dataValue.id == selectedValue

	val searchText = dataList.searchText

	// Rebuilt only when the callback or row object changes. The action writes the row's name and
	// id back and closes the lookup sheet.
	val onClick = remember(onSetFieldValue, dataValue) {
		LookupItemSelected(onSetFieldValue, dataValue, showLookupSheet)
	}

	LookUpComposeListUi(
		dataValue,
		selected,
		searchText,
		onClick
	)

}
