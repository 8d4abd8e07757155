package com.zoho.iot.deviceList

/** The response keys of a field's values: propKey holds the value, propLabel its label. */
data class AllowedValueKeyMeta(val propKey: String, val propLabel: String)
