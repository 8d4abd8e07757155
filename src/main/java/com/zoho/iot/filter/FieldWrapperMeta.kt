package com.zoho.iot.filter

import com.zoho.iot.models.records.FieldMeta

/** The field list of the sheet (or of one tab) and whether its Apply button is on. */
data class FieldWrapperMeta(
    val enableApplyButton: Boolean,
    val fields: List<FieldMeta>,
)
