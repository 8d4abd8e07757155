package com.zoho.iot.custommodule.customCompose

import androidx.compose.runtime.MutableState
import com.zoho.iot.custommodule.custommodulemodel.LookUpCustom

// Starts a search with the current field value once the lookup sheet is open and no search text is set yet.
suspend fun checkLookupSearch(
	onSearchEvent: (String, Boolean) -> Unit,
	showLookupSheet: MutableState<Boolean>,
	lookupField: LookUpCustom,
) {

	// The blank search-text check keeps this from starting the search again once a query exists.
	if (
		showLookupSheet.value && lookupField.fieldValue.isNotBlank() &&
		lookupField.searchData.originalLookupList.searchText.isBlank()
	) {
		onSearchEvent(lookupField.fieldValue, true)
	}

}
