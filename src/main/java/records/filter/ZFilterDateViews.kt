/*
 * Draws the value area of date, time and date-and-time filter fields: collapsed cards that open a
 * field, expanded rows whose calendar button asks the caller for a start or an end, and a calendar
 * body that returns a picked date. Every row is built by ValueRow, which SummaryCard wraps in an
 * outlined transparent card and SummaryRange stacks in pairs. The views keep no state of their own
 * except the start/end toggle that the caller passes into DateAndTimeSelectionView. Dates come in
 * as text and go out as yyyy-MM-dd through updateValue.
 */
package records.filter

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zoho.iot.models.records.TextValueState
import com.zoho.iot.utils.IOTUtils
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * Placeholder for a blank date or date-and-time value; shownDate falls back to it too.
 */
private const val SELECT_DATE = "Select date"
/**
 * Placeholder for a blank time value.
 */
private const val SELECT_TIME = "Select time"

/**
 * Start and end date of a date filter, each with a calendar button; [singleField] shows the
 * start only. The start button reports true, the end button false.
 */
@Composable
fun DateSelectionComposealbe(
    startField: TextValueState.SimpleTextValue,
    onSelectStart: (Boolean) -> Unit,
    endField: TextValueState.SimpleTextValue,
    onSelectEnd: (Boolean) -> Unit,
    singleField: Boolean = false,
    modifier: Modifier,
    containerColor: Color
) {
    // Each callback gets a boolean naming the side, true for start and false for end, so one
    // handler can serve both buttons.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        ValueRow(shownDate(startField.fieldValue), Icons.Filled.DateRange, "Select start date", containerColor) {
            onSelectStart(true)
        }
        // With singleField the end row is not composed at all, so only onSelectStart can fire.
        if (!singleField) {
            ValueRow(shownDate(endField.fieldValue), Icons.Filled.DateRange, "Select end date", containerColor) {
                onSelectEnd(false)
            }
        }
    }
}

/**
 * One date-and-time value with a calendar button. The views of a between pair share
 * [isEvenPosition]: taps alternate between asking for the start (true) and the end (false);
 * [singleSelection] always asks for the start.
 */
@Composable
fun DateAndTimeSelectionView(
    value: TextValueState.SimpleTextValue,
    fieldWidthDp: Int,
    onSelectValue: (Boolean) -> Unit,
    isEvenPosition: MutableState<Boolean>,
    singleSelection: Boolean = false,
    containerColor: Color
) {
    // fieldWidthDp is applied as side padding, not as a width, and the value text is shown raw,
    // not through shownDate as in DateSelectionComposealbe.
    ValueRow(value.fieldValue.ifBlank { SELECT_DATE }, Icons.Filled.DateRange, "Select date and time", containerColor,
        Modifier.padding(horizontal = fieldWidthDp.dp)) {
        if (singleSelection) onSelectValue(true) else {
            // Report the current side first, then flip it: from true, taps report true, false,
            // true and so on; since the state is shared, a tap on either view of the pair moves
            // the same toggle.
            onSelectValue(isEvenPosition.value)
            isEvenPosition.value = !isEvenPosition.value
        }
    }
}

/** Collapsed date value: one card that opens the field. */
@Composable
fun ZFilterDateComposealbe(onOpen: () -> Unit, startField: String, fieldWidthDp: Dp) =
    SummaryCard(startField.ifBlank { SELECT_DATE }, Icons.Filled.DateRange, fieldWidthDp, onOpen)

/** Collapsed time value. */
@Composable
fun ZFilterTimeComposealbe(onOpen: () -> Unit, startField: String, fieldWidthDp: Dp) =
    SummaryCard(startField.ifBlank { SELECT_TIME }, Icons.Filled.AccessTime, fieldWidthDp, onOpen)

/** Collapsed date-and-time value. */
@Composable
fun ZFilterDateAndTimeComposealbe(onOpen: () -> Unit, startField: String, fieldWidthDp: Dp) =
    SummaryCard(startField.ifBlank { SELECT_DATE }, Icons.Filled.DateRange, fieldWidthDp, onOpen)

/** Collapsed date range: a start card and an end card. */
@Composable
fun ZFilterDateRangeComposealbe(onStartOpen: () -> Unit, onEndOpen: () -> Unit, startField: String, endField: String, fieldWidthDp: Dp) =
    SummaryRange(onStartOpen, onEndOpen, shownDate(startField), shownDate(endField), SELECT_DATE, Icons.Filled.DateRange, fieldWidthDp)

// A Between date holds epoch millis, shown as its date (yyyy-MM-dd); other text as it is, none as the placeholder.
private fun shownDate(text: String) = text.toLongOrNull()?.let { IOTUtils.convertMillisToDate(it, "yyyy-MM-dd") } ?: text.ifBlank { SELECT_DATE }

/** Collapsed time range. */
@Composable
fun ZFilterTimeRangeComposealbe(onStartOpen: () -> Unit, onEndOpen: () -> Unit, startField: String, endField: String, fieldWidthDp: Dp) =
    SummaryRange(onStartOpen, onEndOpen, startField, endField, SELECT_TIME, Icons.Filled.AccessTime, fieldWidthDp)

/** Collapsed date-and-time range. */
@Composable
fun ZFilterDateRangeAndTimeComposealbe(onStartOpen: () -> Unit, onEndOpen: () -> Unit, startField: String, endField: String, fieldWidthDp: Dp) =
    SummaryRange(onStartOpen, onEndOpen, startField, endField, SELECT_DATE, Icons.Filled.DateRange, fieldWidthDp)

/**
 * A calendar to pick a date, starting at [oldValues] (yyyy-MM-dd) or today; Done hands the picked
 * date back as yyyy-MM-dd.
 */
@Composable
fun ZIoTFieldValueDate(name: String, updateValue: (String) -> Unit, oldValues: String) {
    // LocalDate.parse takes ISO yyyy-MM-dd; a blank or other text throws, and runCatching falls
    // back to today.
    val initial = runCatching { LocalDate.parse(oldValues) }.getOrDefault(LocalDate.now())
    // The Material DatePicker holds its selection as UTC midnight millis, so the start of day is
    // taken in UTC; a local-zone midnight could show the day before or after.
    val state = rememberDatePickerState(initialSelectedDateMillis = initial.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
    Column {
        // An empty name draws no title.
        if (name.isNotEmpty()) Text(name, modifier = Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.titleSmall)
        DatePicker(state = state)
        // Done does nothing while no date is selected; otherwise the millis are read back in UTC,
        // matching the conversion above, and LocalDate.toString gives yyyy-MM-dd.
        TextButton(
            onClick = {
                val millis = state.selectedDateMillis ?: return@TextButton
                updateValue(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate().toString())
            },
            modifier = Modifier.align(Alignment.End).padding(end = 16.dp)
        ) { Text("Done") }
    }
}

/**
 * Two cards, start above end, each falling back to the same placeholder when blank.
 */
@Composable
private fun SummaryRange(
    onStart: () -> Unit, onEnd: () -> Unit, start: String, end: String,
    placeholder: String, icon: ImageVector, fieldWidthDp: Dp
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SummaryCard(start.ifBlank { placeholder }, icon, fieldWidthDp, onStart)
        SummaryCard(end.ifBlank { placeholder }, icon, fieldWidthDp, onEnd)
    }
}

/**
 * A collapsed value: an outlined card with a transparent background around one ValueRow, with
 * fieldWidthDp used as side padding.
 */
@Composable
private fun SummaryCard(text: String, icon: ImageVector, fieldWidthDp: Dp, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = fieldWidthDp),
        colors = CardDefaults.cardColors(containerColor = Color.Transparent),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
    ) {
        // Only the icon button inside ValueRow calls onClick; taps on the text or the card border
        // do nothing.
        ValueRow(text, icon, "Select value", Color.Transparent, onClick = onClick)
    }
}

/**
 * The shared row: the value text and a 40dp icon button that carries the click; description
 * becomes the icon's accessibility label.
 */
@Composable
private fun ValueRow(
    text: String, icon: ImageVector, description: String, containerColor: Color,
    modifier: Modifier = Modifier, onClick: () -> Unit
) {
    Card(modifier = modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = containerColor)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier.padding(start = 12.dp)
        ) {
            // As the only weighted child, the text takes all the width the button leaves, whatever
            // the fraction, so 0.8f lays out the same as 1f.
            Text(text, modifier = Modifier.weight(0.8f), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.labelMedium)
            IconButton(onClick = onClick, modifier = Modifier.size(40.dp)) {
                Icon(icon, contentDescription = description, modifier = Modifier.size(20.dp))
            }
        }
    }
}
