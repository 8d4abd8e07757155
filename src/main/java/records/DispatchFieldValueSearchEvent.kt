/*
 * Picks the FilterEvent by the field's runtime type, checked in branch order, and passes id and
 * text through unchanged. Exactly one event is dispatched per call. Any type not listed, including
 * new FieldMeta subtypes, falls through to AllowedValueSearch.
 */
package records

import com.zoho.iot.filter.FilterEvent
import com.zoho.iot.models.records.DynamicAllowedValueList
import com.zoho.iot.models.records.DynamicPickList
import com.zoho.iot.models.records.FieldMeta
import com.zoho.iot.models.records.PickListField

/**
 * Sends the search event that fits the field: pick lists search their picks, dynamic lists go
 * through the dynamic search (which may ask the server), other fields search their allowed values.
 */
internal fun dispatchFieldValueSearchEvent(
    fieldMeta: FieldMeta,
    id: String,
    searchText: String,
    dispatch: (FilterEvent) -> Unit,
) {
    dispatch(
        when (fieldMeta) {
            is PickListField -> FilterEvent.PickListSearch(id, searchText)
            is DynamicAllowedValueList, is DynamicPickList -> FilterEvent.DynamicAllowedValueSearch(id, searchText)
            else -> FilterEvent.AllowedValueSearch(id, searchText)
        }
    )
}
