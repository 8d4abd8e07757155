/*
 * Lists the outcomes of a field value load. ApiFilterFieldValueFetcher returns only Empty, Success
 * and Error, and Idle and Loading carry no data.
 */
package com.zoho.iot.networkutils

import com.zoho.iot.models.records.ListFieldValueState

/** What a FilterFieldValueFetcher answers. */
sealed class FiledValueResponseState {
    data object Idle : FiledValueResponseState()
    data object Loading : FiledValueResponseState()
    data object Empty : FiledValueResponseState()
    data class Success(val values: ListFieldValueState.AllowedValueList) : FiledValueResponseState()
    data class Error(val error: String, val errorCode: Int) : FiledValueResponseState()
}
