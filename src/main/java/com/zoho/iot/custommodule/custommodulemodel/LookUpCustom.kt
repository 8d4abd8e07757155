/*
 * Plain value types for a lookup field. Their defaults describe an empty field with no search.
 */
package com.zoho.iot.custommodule.custommodulemodel

// One record of a lookup sheet: shown by name, matched and stored by id.
data class LookUpObject(val id: String, val name: String)

// The lookup list as loaded, with the search text it was loaded for ("" when not searched).
data class LookUpDataList(val searchText: String = "")

/**
 * The default wraps a LookUpDataList with empty search text, so a new LookUpCustom starts
 * unsearched.
 */
data class LookUpSearchData(val originalLookupList: LookUpDataList = LookUpDataList())

// A lookup field of a custom-module record: its current value and its search state.
data class LookUpCustom(
	val fieldValue: String = "",
	val searchData: LookUpSearchData = LookUpSearchData(),
)
