package records

import com.zoho.iot.filter.FilterEvent
import com.zoho.iot.models.records.FieldMeta

/**
 * Holds the same captures as [FieldValueSearchOnFilter] and forwards to
 * [dispatchFieldValueSearchEvent].
 */
internal class FieldValueSearchDispatcher(
    private val fieldMeta: FieldMeta,
    private val dispatchFilterEvent: (FilterEvent) -> Unit,
) : (String, String, Boolean) -> Unit {
    /**
     * Only fieldMeta, id and searchText reach [dispatchFieldValueSearchEvent], so this dispatches
     * the same way as FieldValueSearchOnFilter.
     */
    override fun invoke(id: String, searchText: String, isSearchOn: Boolean) {
        dispatchFieldValueSearchEvent(fieldMeta, id, searchText, dispatchFilterEvent)
    }
}
