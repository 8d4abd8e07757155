/*
 * The load state of the filter's field list: idle, loading, failed with a message, or loaded.
 */
package com.zoho.iot.filter

sealed class FilterFieldState {
    data object Idle : FilterFieldState()
    data object Loading : FilterFieldState()
    data class Error(val message: String) : FilterFieldState()
    data class Data(val fields: FieldWrapperMeta) : FilterFieldState()
}
