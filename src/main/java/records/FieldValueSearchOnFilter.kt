package records

import com.zoho.iot.filter.FilterEvent
import com.zoho.iot.models.records.FieldMeta

/**
 * Non-composable invoker closure capturing [fieldMeta] and [onFilterEvent]; forwards a field
 * value search to the shared top-level dispatch helper.
 */
internal class FieldValueSearchOnFilter(
    private val fieldMeta: FieldMeta,
    private val onFilterEvent: (FilterEvent) -> Unit,
) : (String, String, Boolean) -> Unit {
    /**
     * Instances are remembered per item and handler, so one instance serves every search on that
     * field.
     */
    override fun invoke(id: String, searchText: String, fieldContext: Boolean) {
        dispatchFieldValueSearchEvent(fieldMeta, id, searchText, onFilterEvent)
    }
}
