package records.filter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.zoho.iot.R
import com.zoho.iot.common.ConnectionStates
import com.zoho.iot.filter.FieldWrapperMeta
import com.zoho.iot.filter.FilterEvent
import com.zoho.iot.filter.FilterFieldState
import com.zoho.iot.filter.FilterStateManager
import com.zoho.iot.filter.data.local.DateAndTimePickerUiState
import com.zoho.iot.models.records.FieldMeta
import com.zoho.iot.models.records.TimeZoneField
import com.zoho.iot.utils.OperattorKey
import records.FiledLazyColumnItemContent
import records.SearchFieldValueComposable
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * Only reads the default peek height; the value is discarded and nothing is emitted.
 */
internal val sheetPeekHeightLambda: @Composable () -> Unit = {
    BottomSheetDefaults.SheetPeekHeight
}

/**
 * Transparent tint keeps the icon's layout size while drawing nothing visible.
 */
internal val closeIconLambda: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.close),
        contentDescription = "",
        tint = Color.Transparent
    )
}

/**
 * The filter sheet: a search over the fields' labels, the field list, and Clear and Apply. The
 * host hands in the manager (already given its scope and fetcher through init) and the fields to
 * filter by; the fields are put into the manager unless it already holds a list, whose last
 * applied fields are then restored. While the
 * manager asks for a calendar, a date (or, for time fields, a time) picker sheet is shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FilterBottomSheetComposable(
    filterStateManager: FilterStateManager,
    fields: List<FieldMeta>,
    modifier: Modifier = Modifier,
    connection: State<ConnectionStates> = remember { mutableStateOf(ConnectionStates.Available) },
    onDismiss: () -> Unit = {},
) {
    LaunchedEffect(filterStateManager, fields) {
        if (filterStateManager.filterFields.value !is FilterFieldState.Data) {
            val state = FilterFieldState.Data(FieldWrapperMeta(false, fields))
            filterStateManager.setFilterFields(state)
            filterStateManager.setSearchFilterFields(state)
        } else filterStateManager.handleEvent(FilterEvent.UpdatePreviouslyFilterIds)
    }
    val filterFields by filterStateManager.filterFields.collectAsState()
    val searchFilterFields by filterStateManager.searchFilterFields.collectAsState()
    val isFilterSearchOn by filterStateManager.isFilterSearchOn.collectAsState()
    val enableClearFilter by filterStateManager.enableClearFilter.collectAsState()
    val enableFilterApplyButton by filterStateManager.enableFilterApplyButton.collectAsState()
    val timePickerState by filterStateManager.timePickerState.collectAsState()
    val onFilterEvent = remember(filterStateManager) { { event: FilterEvent -> filterStateManager.handleEvent(event) } }
    val shownFields = ((if (isFilterSearchOn) searchFilterFields else filterFields) as? FilterFieldState.Data)
        ?.fields?.fields.orEmpty()

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 4.dp)) {
            // The invisible icon balances the close button, so the title stays centred.
            IconButton(onClick = {}, enabled = false, content = closeIconLambda)
            Text("Filter", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center)
            IconButton(onClick = onDismiss) {
                Icon(painterResource(R.drawable.close), contentDescription = "Close filter")
            }
        }
        SearchFieldValueComposable(
            modifier = Modifier.padding(horizontal = 12.dp),
            fieldId = "filter-search",
            searchOnCallback = { text, isSearchOn -> onFilterEvent(FilterEvent.FilterSearch(isSearchOn, text)) }
        )
        val itemContent = remember(shownFields, connection, onFilterEvent) {
            FiledLazyColumnItemContent(
                shownFields,
                connection,
                onFilterEvent,
                filterStateManager.allowedValuesFilterKey,
                filterStateManager.fetchFieldValues
            )
        }
        LazyColumn(modifier = Modifier.weight(1f, fill = false)) {
            items(count = shownFields.size, key = { shownFields[it].id }) { index -> itemContent(this, index) }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            OutlinedButton(
                onClick = { onFilterEvent(FilterEvent.ClearFilters(null)) },
                enabled = enableClearFilter,
                modifier = Modifier.weight(1f)
            ) { Text("Clear") }
            Button(
                onClick = { onFilterEvent(FilterEvent.ApplyFilters) },
                enabled = enableFilterApplyButton,
                modifier = Modifier.weight(1f)
            ) { Text("Apply") }
        }
    }

    val calendar = timePickerState as? DateAndTimePickerUiState.Show ?: return
    val field = shownFields.find { it.id == calendar.fieldId }
    // The manager reads a picked date as yyyy-MM-ddTHH:mm; the plain date (and time) is its display form.
    val pickDate = { date: String, time: String ->
        val entry = rangeEntry(field, date, calendar.timePickerSelectionState, time)
        val shown = if (field is TimeZoneField.DateAndTimeSelectionFieldMeta) "$date $time" else date
        onFilterEvent(FilterEvent.UpdateTextValue(calendar.fieldId, entry, calendar.timePickerSelectionState, shown))
        onFilterEvent(FilterEvent.HideCalendarSheet)
    }
    // A date-time field's date, kept while its time is picked.
    val dateOfDateTime = remember(calendar) { mutableStateOf("") }
    ModalBottomSheet(onDismissRequest = { onFilterEvent(FilterEvent.HideCalendarSheet) }) {
        if (field is TimeZoneField.TimeSelectionFieldMeta) {
            FilterTimePicker { hour, min ->
                onFilterEvent(FilterEvent.GetHourMinTimePicker(calendar.fieldId, hour, min))
                val millis = LocalDate.now().atTime(hour, min).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                onFilterEvent(FilterEvent.UpdateTextValue(calendar.fieldId, millis.toString(), calendar.timePickerSelectionState, ""))
                onFilterEvent(FilterEvent.HideCalendarSheet)
            }
        } else if (dateOfDateTime.value.isNotEmpty()) {
            FilterTimePicker { hour, min ->
                onFilterEvent(FilterEvent.GetHourMinTimePicker(calendar.fieldId, hour, min))
                pickDate(dateOfDateTime.value, LocalTime.of(hour, min).toString())
            }
        } else {
            // A date-time field offers the time after its date.
            ZIoTFieldValueDate(name = field?.label ?: "", updateValue = { date ->
                if (field is TimeZoneField.DateAndTimeSelectionFieldMeta) dateOfDateTime.value = date else pickDate(date, "00:00")
            }, oldValues = "")
        }
    }
}

/**
 * The value the manager reads for a picked date (yyyy-MM-dd) and time (HH:mm): a start as
 * yyyy-MM-ddTHH:mm, or with Between the whole range, the picked end beside the field's other end:
 * epoch millis joined by "-" for a date field, date-times joined by a space for a date-time field.
 */
internal fun rangeEntry(field: FieldMeta?, date: String, isStart: Boolean, time: String): String {
    val between = field?.comparator?.firstOrNull { it.isSelected }?.comparator?.second == OperattorKey.betweenText
    val dateTime = "${date}T$time"
    return when {
        between && field is TimeZoneField.DateSelectionFieldMeta -> {
            val millis = LocalDate.parse(date).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli().toString()
            if (isStart) "$millis-${field.endDate.fieldValue}" else "${field.fieldValue.fieldValue.ifEmpty { millis }}-$millis"
        }
        between && field is TimeZoneField.DateAndTimeSelectionFieldMeta ->
            if (isStart) "$dateTime ${field.endDateAndTime.fieldValue}"
            else "${field.fieldValue.fieldValue.ifEmpty { dateTime }} $dateTime"
        else -> dateTime
    }
}

// A clock to pick an hour and minute; Done hands them back.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FilterTimePicker(onPicked: (Int, Int) -> Unit) {
    val state = rememberTimePickerState()
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
        TimePicker(state = state)
        TextButton(onClick = { onPicked(state.hour, state.minute) }) { Text("Done") }
    }
}
