package records

import com.zoho.iot.filter.FilterEvent
import com.zoho.iot.models.records.FieldMeta

/**
 * Captures [fieldMeta] and [onFilterEvent]; forwards a field value search (field id, search text,
 * whether a search is on) to [dispatchFieldValueSearchEvent].
 */
internal class FieldValueSearchOnFilter(
    private val fieldMeta: FieldMeta,
    private val onFilterEvent: (FilterEvent) -> Unit,
) : (String, String, Boolean) -> Unit {
    /**
     * Instances are remembered per item and handler, so one instance serves every search on that
     * field.
     */
    override fun invoke(id: String, searchText: String, isSearchOn: Boolean) {
        dispatchFieldValueSearchEvent(fieldMeta, id, searchText, onFilterEvent)
    }
}
