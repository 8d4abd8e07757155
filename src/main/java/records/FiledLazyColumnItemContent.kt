package records

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.zoho.iot.common.ConnectionStates
import com.zoho.iot.deviceList.AllowedValueKeyMeta
import com.zoho.iot.filter.FilterEvent
import com.zoho.iot.models.records.FieldMeta

/**
 * Item content of the field list: renders one [FilterFiledItemComposable] per [FieldMeta],
 * wiring every filter callback to [onFilterEvent]. Called from the list's item content (the Compose
 * compiler does not support a class implementing a composable function type).
 */
class FiledLazyColumnItemContent(
    private val items: List<FieldMeta>,
    private val connection: State<ConnectionStates>,
    private val onFilterEvent: (FilterEvent) -> Unit,
    private val allowedValuesFilterKey: Map<String, AllowedValueKeyMeta>,
    private val fetchFieldValues: Map<String, Boolean>,
) {

    /**
     * While the item and onFilterEvent stay the same, recomposition reuses the same callback
     * instances instead of creating new ones.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be below items.size; a lazy list count larger than the list makes this throw
        // IndexOutOfBoundsException.
        val fieldMeta = items[index]
        // The State wrapper is passed on unread, so this function does not read connection's value
        // itself. Each callback is remembered against the values it captures.
        FilterFiledItemComposable(
            connection,
            fieldMeta,
            remember(onFilterEvent, fieldMeta) { FieldSelectionOnFilter(onFilterEvent, fieldMeta) },
            remember(onFilterEvent) { ComparatorSelectionOnFilter(onFilterEvent) },
            remember(onFilterEvent, fieldMeta) { FieldValueFetchOnFilter(onFilterEvent, fieldMeta) },
            allowedValuesFilterKey,
            fetchFieldValues,
            remember(onFilterEvent, fieldMeta) { PickListValueOnFilter(onFilterEvent, fieldMeta) },
            remember(fieldMeta, onFilterEvent) { FieldValueSearchOnFilter(fieldMeta, onFilterEvent) },
            remember(onFilterEvent, fieldMeta) { AllowedValueOnFilter(onFilterEvent, fieldMeta) },
            remember(onFilterEvent) { TextValueOnFilter(onFilterEvent) },
            remember(onFilterEvent) { DynamicValueOnFilter(onFilterEvent) },
            remember(onFilterEvent) { FieldValueExpandOnFilter(onFilterEvent) },
            remember(onFilterEvent, fieldMeta) { CalendarOnFilter(onFilterEvent, fieldMeta) },
            remember(onFilterEvent, fieldMeta) { CheckedValuesUpdateOnFilter(onFilterEvent, fieldMeta) },
            remember(onFilterEvent, fieldMeta) { FieldValueClearOnFilter(onFilterEvent, fieldMeta) },
            remember(onFilterEvent, fieldMeta) { FieldValuesCloseOnFilter(onFilterEvent, fieldMeta) },
        )
    }
}
