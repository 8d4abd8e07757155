/*
 * An interface over field-value loading. The start hands ApiFilterFieldValueFetcher to the filter
 * manager.
 */
package com.zoho.iot.filter

import com.zoho.iot.deviceList.AllowedValueKeyMeta
import com.zoho.iot.networkutils.FiledValueResponseState

/**
 * Loads a dynamic field's values from [url] (which may carry a `filter=` search). The
 * [allowedValueKeyMeta] names the response keys that become AllowedValue.secondary and .label;
 * it is null when the host registered none for the field.
 */
interface FilterFieldValueFetcher {
    /**
     * This suspends, so it is called from a coroutine. Its outcome comes back as a
     * FiledValueResponseState.
     */
    suspend fun fetchFieldValue(
        url: String,
        uiType: Int,
        moduleApi: String,
        allowedValueKeyMeta: AllowedValueKeyMeta?,
    ): FiledValueResponseState
}
