package com.zoho.iot.custommodule.custommodulemodel

// One option of a custom-module pick list. Rows are shown and matched on displayValue.
data class PickListInsideData(val displayValue: String)

// A dependent-field mapping sent along with a selected value.
class MapDependencyData
