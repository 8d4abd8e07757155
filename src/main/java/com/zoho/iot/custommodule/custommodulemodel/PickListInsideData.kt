package com.zoho.iot.custommodule.custommodulemodel

// One option of a custom-module pick list. Rows are shown and matched on displayValue; the
// actual value and the dependent-field mapping go with the selection.
data class PickListInsideData(
	val displayValue: String,
	val actualValue: String = displayValue,
	val mapDependency: List<MapDependencyData> = emptyList(),
)

// A dependent-field mapping sent along with a selected value.
class MapDependencyData
