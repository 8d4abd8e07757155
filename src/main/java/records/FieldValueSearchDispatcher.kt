package records

import com.zoho.iot.filter.FilterEvent
import com.zoho.iot.models.records.FieldMeta

/**
 * Non-composable invoker closure: holds the same captures as [FieldValueSearchOnFilter] and
 * forwards to the shared top-level dispatch helper.
 */
internal class FieldValueSearchDispatcher(
    private val fieldMeta: FieldMeta,
    private val dispatchFilterEvent: (FilterEvent) -> Unit,
) : (String, String, Boolean) -> Unit {
    /**
     * Only fieldMeta, id and searchText reach the shared helper, so this dispatches the same way
     * as FieldValueSearchOnFilter.
     */
    override fun invoke(id: String, searchText: String, fieldContext: Boolean) {
        dispatchFieldValueSearchEvent(fieldMeta, id, searchText, dispatchFilterEvent)
    }
}
