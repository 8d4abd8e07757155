/*
 * Supplies a fixed set of filter fields for the assets module, one of each field type, together
 * with the value keys used for the list fields, and a call that counts the records an applied
 * filter matches. The fields list is built once, when the object is first used; each field starts
 * unticked and empty, with its operator list attached. The location and device fields carry a
 * records url, and the fetcher reads those records with the id and name keys from valueKeys.
 * matchingRecords sends the filter to the assets records endpoint and turns the answer into a
 * count sentence or an error message.
 */
package com.zoho.iot.main

import com.zoho.iot.deviceList.AllowedValueKeyMeta
import com.zoho.iot.models.commonModel.SelectablePicker
import com.zoho.iot.models.records.AllowedValue
import com.zoho.iot.models.records.AllowedValuesFieldType
import com.zoho.iot.models.records.ComparatorMeta
import com.zoho.iot.models.records.DynamicAllowedValueList
import com.zoho.iot.models.records.DynamicPickList
import com.zoho.iot.models.records.FieldMeta
import com.zoho.iot.models.records.ListFieldValueState
import com.zoho.iot.models.records.MultiTextTypeFieldMeta
import com.zoho.iot.models.records.PickListField
import com.zoho.iot.models.records.SelectableAllowedValue
import com.zoho.iot.models.records.TextTypeFieldMeta
import com.zoho.iot.models.records.TimeZoneField
import com.zoho.iot.networkutils.Resource
import com.zoho.iot.networkutils.ktor.ApiRepository
import com.zoho.iot.utils.OperattorKey
import java.net.URLEncoder
import org.json.JSONObject

/**
 * The field list that the start hands to the filter sheet: one field of each type of [MODULE]'s
 * records. The screen that loads a module's fields is not part of this app. The dynamic fields read
 * the backend's modules.
 */
object StartFilterFields {
    /** The module whose records these fields filter. */
    const val MODULE = "assets"
    /**
     * Created on first use, so the repository and its HTTP client are built only when
     * matchingRecords is first called.
     */
    private val api by lazy { ApiRepository() }

    /**
     * What an applied [filter] finds: the records of [MODULE] it matches, loaded through the app's
     * authorized client, as "n records match", or the error answer's message.
     */
    suspend fun matchingRecords(filter: String): String {
        // The filter is URL-encoded as UTF-8, so a filter such as a=b is sent as a%3Db, and
        // characters like & or = cannot break the query.
        val result = api.authorizedGet("/api/v1/modules/$MODULE/records?filter=" + URLEncoder.encode(filter, "UTF-8"))
        // Any status other than SUCCESS, NO_INTERNET included, yields the error message, or a
        // fixed text when there is none. On success the count is read from the info object of the
        // JSON body, so a count of 3 gives "3 records match".
        return if (result.status != Resource.Status.SUCCESS) result.errorMessage ?: "Unable to load records"
        else "${JSONObject(result.data!!).getJSONObject("info").getInt("count")} records match"
    }

    // A chip shows an operator's first; an operator that takes no value is sent as "equal" whatever it reads.
    private val textOperators = listOf(
        ComparatorMeta("equal" to "is", true), ComparatorMeta("contains" to "contains"),
        ComparatorMeta("is empty" to OperattorKey.isEmptyText),
    )
    private val dateOperators = listOf(
        ComparatorMeta("equal" to "is", true), ComparatorMeta("between" to OperattorKey.betweenText),
        ComparatorMeta("today" to OperattorKey.today),
    )
    /**
     * The fixed and dynamic list fields share these two operators, and equal, listed first, is the
     * one created as selected.
     */
    private val listOperators = listOf(ComparatorMeta("equal" to "is", true), ComparatorMeta("not_equal" to "is not"))

    /**
     * Each list field's id and apiName match its key in valueKeys, so a new list field needs an
     * entry there too. The date fields show that apiName can differ from id, as with installed and
     * installed_on.
     */
    val fields: List<FieldMeta> = listOf(
        TextTypeFieldMeta("name", "Name", "name", comparator = textOperators),
        MultiTextTypeFieldMeta("notes", "Notes", "notes", comparator = textOperators),
        TimeZoneField.DateSelectionFieldMeta("installed", "Installed on", "installed_on", comparator = dateOperators),
        TimeZoneField.TimeSelectionFieldMeta("shift", "Shift start", "shift_start", comparator = dateOperators),
        TimeZoneField.DateAndTimeSelectionFieldMeta("seen", "Last seen", "last_seen", comparator = dateOperators),
        AllowedValuesFieldType(
            "status", "Status", "status", comparator = listOperators,
            fieldValue = ListFieldValueState.AllowedValueList(
                listOf("active" to "Active", "inactive" to "Inactive").map { (key, label) ->
                    SelectableAllowedValue(AllowedValue(key, key, label))
                }
            ),
        ),
        PickListField(
            "model", "Model", "model", comparator = listOperators,
            fieldValue = ListFieldValueState.SimplePickList(listOf(SelectablePicker("TS-100", "TS-100"), SelectablePicker("TS-200", "TS-200"))),
        ),
        DynamicAllowedValueList(
            "location", "Location", "location", comparator = listOperators,
            uiType = 113, moduleApiName = "locations", url = "/api/v1/modules/locations/records",
        ),
        DynamicPickList(
            "device", "Device", "device", comparator = listOperators,
            uiType = 113, moduleApiName = "devices", url = "/api/v1/modules/devices/records",
        ),
    )

    /**
     * The keys of the list fields' values in a filter; the dynamic fields' records are read with
     * them too: the value from id, the label from name.
     */
    val valueKeys = mapOf(
        "status" to AllowedValueKeyMeta(propKey = "status", propLabel = "status"),
        "model" to AllowedValueKeyMeta(propKey = "model", propLabel = "model"),
        "location" to AllowedValueKeyMeta(propKey = "id", propLabel = "name"),
        "device" to AllowedValueKeyMeta(propKey = "id", propLabel = "name"),
    )
}
