/*
 * Implements each field-row callback as a class that is itself a Kotlin function type, so an
 * instance can go wherever FilterFiledItemComposable expects a lambda. Each holds the
 * onFilterEvent handler and, where its event needs the field id, the FieldMeta. Those read
 * fieldMeta.id when invoked, so an instance always reports the field it was built with; the others
 * take the field id as an argument. These are plain classes with identity equality, so remembering
 * them is what keeps the same instance across recompositions.
 */
package records

import com.zoho.iot.filter.FilterEvent
import com.zoho.iot.models.commonModel.SelectablePicker
import com.zoho.iot.models.records.DynamicAllowedValueList
import com.zoho.iot.models.records.DynamicPickList
import com.zoho.iot.models.records.FieldMeta
import com.zoho.iot.models.records.SelectableAllowedValue

// The callbacks of one field row (FilterFiledItemComposable). Each is remembered per field and
// handler by FiledLazyColumnItemContent and sends the FilterEvent of its slot.

/** Ticking or unticking the field. */
internal class FieldSelectionOnFilter(
    private val onFilterEvent: (FilterEvent) -> Unit,
    private val fieldMeta: FieldMeta,
) : (Boolean) -> Unit {
    /**
     * Sends the new tick state with the captured field's id.
     */
    override fun invoke(isSelected: Boolean) {
        onFilterEvent(FilterEvent.OnSelectionField(isSelected, fieldMeta.id))
    }
}

/** Choosing a comparator (field id, operator key). */
internal class ComparatorSelectionOnFilter(
    private val onFilterEvent: (FilterEvent) -> Unit,
) : (String, String) -> Unit {
    /**
     * The field id comes from the caller, so one instance serves any field. The comparator is an
     * operator key such as OperattorKey.betweenText.
     */
    override fun invoke(fieldId: String, comparator: String) {
        onFilterEvent(FilterEvent.GetFieldComparator(fieldId, comparator))
    }
}

/** Loading a dynamic field's values from its url. */
internal class FieldValueFetchOnFilter(
    private val onFilterEvent: (FilterEvent) -> Unit,
    private val fieldMeta: FieldMeta,
) : (String, String) -> Unit {
    /**
     * Only the two dynamic list types fetch, each reading uiType and moduleApiName through its own
     * smart cast. Any other field type ignores the call and sends nothing.
     */
    override fun invoke(id: String, url: String) {
        when (fieldMeta) {
            is DynamicAllowedValueList -> onFilterEvent(FilterEvent.FetchFilterValue(id, url, fieldMeta.uiType, fieldMeta.moduleApiName))
            is DynamicPickList -> onFilterEvent(FilterEvent.FetchFilterValue(id, url, fieldMeta.uiType, fieldMeta.moduleApiName))
            else -> Unit
        }
    }
}

/** Ticking a pick-list value. */
internal class PickListValueOnFilter(
    private val onFilterEvent: (FilterEvent) -> Unit,
    private val fieldMeta: FieldMeta,
) : (Boolean, SelectablePicker) -> Unit {
    /**
     * Forwards the tick state and the picker with the captured field's id.
     */
    override fun invoke(isChecked: Boolean, picker: SelectablePicker) {
        onFilterEvent(FilterEvent.UpdatePickListSelectedValues(isChecked, fieldMeta.id, picker))
    }
}

/** Ticking an allowed value. */
internal class AllowedValueOnFilter(
    private val onFilterEvent: (FilterEvent) -> Unit,
    private val fieldMeta: FieldMeta,
) : (Boolean, SelectableAllowedValue) -> Unit {
    /**
     * Forwards the tick state and the allowed value with the captured field's id.
     */
    override fun invoke(isChecked: Boolean, value: SelectableAllowedValue) {
        onFilterEvent(FilterEvent.UpdateSelectedAllowedValues(isChecked, fieldMeta.id, value))
    }
}

/** Typing into a text field (field id, text). */
internal class TextValueOnFilter(
    private val onFilterEvent: (FilterEvent) -> Unit,
) : (String, String) -> Unit {
    override fun invoke(fieldId: String, text: String) {
        // The typed text fills both text arguments of UpdateTextValue, and the flag is always true
        // from this path.
        onFilterEvent(FilterEvent.UpdateTextValue(fieldId, text, true, text))
    }
}

/** Ticking a dynamic value (field id, ticked, value). */
internal class DynamicValueOnFilter(
    private val onFilterEvent: (FilterEvent) -> Unit,
) : (String, Boolean, SelectableAllowedValue) -> Unit {
    override fun invoke(fieldId: String, isChecked: Boolean, value: SelectableAllowedValue) {
        // The arguments are reordered: invoke takes (fieldId, isChecked, value), while the event
        // takes (isChecked, fieldId, value).
        onFilterEvent(FilterEvent.UpdateSelectedDynamicAllowedValues(isChecked, fieldId, value))
    }
}

/** Opening or closing a field's values (field id). */
internal class FieldValueExpandOnFilter(
    private val onFilterEvent: (FilterEvent) -> Unit,
) : (String) -> Unit {
    /**
     * The row binds this to its own field id before handing it to the value view.
     */
    override fun invoke(fieldId: String) {
        onFilterEvent(FilterEvent.ExpandFieldValue(fieldId))
    }
}

/** Asking for the calendar: true for the start value, false for the end value. */
internal class CalendarOnFilter(
    private val onFilterEvent: (FilterEvent) -> Unit,
    private val fieldMeta: FieldMeta,
) : (Boolean) -> Unit {
    override fun invoke(isStart: Boolean) {
        onFilterEvent(FilterEvent.ShowCalendarCallback(fieldMeta.id, isStart))
    }
}

/** Done with picking values. */
internal class CheckedValuesUpdateOnFilter(
    private val onFilterEvent: (FilterEvent) -> Unit,
    private val fieldMeta: FieldMeta,
) : () -> Unit {
    override fun invoke() {
        // Carries only the field id; the ticked values travel in the earlier update events.
        onFilterEvent(FilterEvent.UpdateCheckedPickListValues(fieldMeta.id))
    }
}

/** Clearing the field's value. */
internal class FieldValueClearOnFilter(
    private val onFilterEvent: (FilterEvent) -> Unit,
    private val fieldMeta: FieldMeta,
) : () -> Unit {
    override fun invoke() {
        // Backs the row's clear button, which is shown only while the field is selected.
        onFilterEvent(FilterEvent.ClearFieldValue(fieldMeta.id))
    }
}

/** Closing the field's value list. */
internal class FieldValuesCloseOnFilter(
    private val onFilterEvent: (FilterEvent) -> Unit,
    private val fieldMeta: FieldMeta,
) : () -> Unit {
    override fun invoke() {
        // Closing the value list is reported as FieldValueSearchOff for the captured field.
        onFilterEvent(FilterEvent.FieldValueSearchOff(fieldMeta.id))
    }
}
