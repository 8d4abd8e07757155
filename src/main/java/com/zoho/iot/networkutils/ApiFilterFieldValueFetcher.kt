/*
 * Loads a dynamic list field's values from the server and maps the answer onto the fetcher's
 * response states.
 */
package com.zoho.iot.networkutils

import com.zoho.iot.deviceList.AllowedValueKeyMeta
import com.zoho.iot.filter.FilterFieldValueFetcher
import com.zoho.iot.models.records.AllowedValue
import com.zoho.iot.models.records.ListFieldValueState
import com.zoho.iot.models.records.SelectableAllowedValue
import com.zoho.iot.networkutils.ktor.ApiRepository
import org.json.JSONObject

/**
 * The app's [FilterFieldValueFetcher]: GETs the field's [url] (a path on the current domain, with
 * the `filter=` search if any) and reads its `data` records, taking AllowedValue.secondary from the
 * record's propKey and .label from its propLabel.
 */
class ApiFilterFieldValueFetcher(
    private val apiRepository: ApiRepository = ApiRepository(),
) : FilterFieldValueFetcher {

    override suspend fun fetchFieldValue(
        url: String,
        uiType: Int,
        moduleApi: String,
        allowedValueKeyMeta: AllowedValueKeyMeta?,
    ): FiledValueResponseState {
        // Without value keys no record can be mapped, so the call fails before any request is
        // made.
        if (allowedValueKeyMeta == null) {
            return FiledValueResponseState.Error("No value keys for the field", ERROR_CODE)
        }
        val result = apiRepository.authorizedGet(url)
        if (result.status != Resource.Status.SUCCESS) {
            // NO_INTERNET is reported with code 0 and any other failure with code 500, so callers
            // can tell offline from other failures by the code.
            val code = if (result.status == Resource.Status.NO_INTERNET) NO_INTERNET_CODE else ERROR_CODE
            return FiledValueResponseState.Error(result.errorMessage ?: "Unable to load values", code)
        }
        // A body that is not a JSON object ends as Invalid response, and a missing data array
        // gives null, which becomes Empty below.
        val records = try {
            JSONObject(result.data!!).optJSONArray("data")
        } catch (e: Exception) {
            return FiledValueResponseState.Error("Invalid response", ERROR_CODE)
        }
        if (records == null || records.length() == 0) return FiledValueResponseState.Empty
        // With keys id and name, a record {id: 7, name: Dock} becomes id 7, secondary 7 and label
        // Dock. optString gives an empty string for a missing key, and every value starts
        // unselected.
        val values = (0 until records.length()).map { i ->
            val record = records.getJSONObject(i)
            SelectableAllowedValue(
                AllowedValue(
                    id = record.optString("id"),
                    secondary = record.optString(allowedValueKeyMeta.propKey),
                    label = record.optString(allowedValueKeyMeta.propLabel),
                )
            )
        }
        return FiledValueResponseState.Success(ListFieldValueState.AllowedValueList(values))
    }

    private companion object {
        const val ERROR_CODE = 500
        const val NO_INTERNET_CODE = 0
    }
}
