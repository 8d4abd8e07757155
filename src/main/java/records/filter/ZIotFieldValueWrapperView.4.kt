package records.filter

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zoho.iot.models.records.FieldMeta
import com.zoho.iot.models.records.TimeZoneField
import com.zoho.iot.utils.Log

// Draws the date field's value card, either as a start and end date pair or as one formatted value.
@OptIn(ExperimentalSharedTransitionApi::class, ExperimentalMaterial3Api::class)
@Composable
fun SharedTransitionScope.ZIotFieldValueWrapperView(
    modifier: Modifier = Modifier,
    meta: FieldMeta,
    updateValue: (MutableState<Boolean>) -> Unit = { },
    updateFieldValue: (String, String) -> Unit = { _, _ -> },
    ) {

        // Horizontal padding in dp shared by every value card, so the starting value of 5 insets
        // each card by 5.dp on both sides.
        var widthSelected by rememberMutableIntState(initial= 5)
        // The cast assumes meta is a DateSelectionFieldMeta; any other FieldMeta throws
        // ClassCastException here. The operation is matched case-insensitively, so any casing of
        // the between identifier switches to the start and end pair.
        val shouldShowStartAndEndDate = (meta as TimeZoneField.DateSelectionFieldMeta).fieldValue.operation.contains(language.dateBetweenIdentifier, true)

        // Keyed on the pair-or-single flag, so changing the operation cross-fades between the
        // two-card and one-card layouts instead of snapping.
        AnimatedContent (shouldShowStartAndEndDate, transitionSpec = {
            fadeIn() togetherWith fadeOut()
        }, label = "" ,
            modifier = Modifier.Companion.recordFieldHeight().padding( 8.dp) , ) { shouldShowStartAndEndDate ->

            if(shouldShowStartAndEndDate){
                Column(  verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                    Card(modifier  = Modifier.Companion.fillMaxWidth().padding( horizontal = widthSelected.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                        border =  BorderStroke( 1.dp, MaterialTheme.colorScheme.outline)) {
                        // Each card keeps its own saveable flag, starting true, so it survives
                        // configuration changes. It is handed to updateValue, which can read or
                        // flip it for that card alone.
                        val lastIntervalSelected = rememberSaveable { mutableStateOf<Boolean>(true) }
                        Column(  verticalArrangement = Arrangement.spacedBy(4.dp)) {

                            Row(modifier = Modifier.Companion.padding(start = 12.dp),  horizontalArrangement = Arrangement.spacedBy(6.dp),verticalAlignment = Alignment.Companion.CenterVertically) {
                                // The start card shows the raw fieldValue, not the formatted
                                // display value used in single mode.
                                Text(
                                    (meta as TimeZoneField.DateSelectionFieldMeta).fieldValue.fieldValue,
                                    modifier = Modifier.Companion.weight(0.8f),
                                    color = MaterialTheme.colorScheme.onSurface,
                                    style = MaterialTheme.typography.displayMedium
                                )
                                // The Add icon marks the start card. The start and end buttons
                                // both call the same updateValue, told apart only by which card's
                                // flag they pass.
                                IconButton(
                                    onClick = { updateValue(lastIntervalSelected) },
                                    modifier = Modifier.Companion.then(Modifier.Companion.size(40.dp)),
                                    content = { Icon(imageVector = Icons.Filled.Add, contentDescription = null) }
                                )

                            }}}
                    Card(modifier  = Modifier.Companion.fillMaxWidth().padding( horizontal = widthSelected.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                        border =  BorderStroke( 1.dp, MaterialTheme.colorScheme.outline)) {
                        val lastIntervalSelected = rememberSaveable { mutableStateOf<Boolean>(true) }
                        Column(  verticalArrangement = Arrangement.spacedBy(4.dp)) {

                            Row(modifier = Modifier.Companion.padding(start = 12.dp),  horizontalArrangement = Arrangement.spacedBy(6.dp),verticalAlignment = Alignment.Companion.CenterVertically) {
                                // The end card reads from endDate rather than fieldValue.
                                Text(
                                    (meta as TimeZoneField.DateSelectionFieldMeta).endDate.fieldValue,
                                    modifier = Modifier.Companion.weight(0.8f), color = MaterialTheme.colorScheme.onSurface,
                                    style = MaterialTheme.typography.displayMedium
                                )
                                IconButton(
                                    onClick = { updateValue(lastIntervalSelected) },
                                    modifier = Modifier.Companion.then(Modifier.Companion.size(40.dp)),
                                    content = { Icon(imageVector = Icons.Filled.DateRange, contentDescription = null) }
                                )

                            }}}

                }
            }else{
                // Logs the raw value next to the formatted one drawn below, which helps when the
                // two disagree.
                Log.e("dataTimeFieldValue","-- DateSelectionFieldMeta  " + (meta as TimeZoneField.DateSelectionFieldMeta).fieldValue.fieldValue)
                Card(modifier  = Modifier.Companion.fillMaxWidth().padding( horizontal = widthSelected.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                    border =  BorderStroke( 1.dp, MaterialTheme.colorScheme.outline)) {
                    val lastIntervalSelected = rememberSaveable { mutableStateOf<Boolean>(true) }
                    Column(  verticalArrangement = Arrangement.spacedBy(4.dp)) {

                        Row(modifier = Modifier.Companion.padding(start = 12.dp),  horizontalArrangement = Arrangement.spacedBy(6.dp),verticalAlignment = Alignment.Companion.CenterVertically) {
                            // Single mode shows the preformatted value instead of the raw
                            // fieldValue.
                            Text(
                                (meta as TimeZoneField.DateSelectionFieldMeta).formatedDisplayValue,
                                modifier = Modifier.Companion.weight(0.8f), color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.displayMedium
                            )
                            IconButton(
                                onClick = { updateValue(lastIntervalSelected) },
                                modifier = Modifier.Companion.then(Modifier.Companion.size(40.dp)),
                                content = { Icon(imageVector = Icons.Filled.DateRange, contentDescription = null) }
                            )

                        }}}
            }
              }

        // Plain remember, not rememberSaveable, so an open picker sheet is closed again after a
        // configuration change.
        val opendatDateTime = remember {  mutableStateOf(false) }

        if(opendatDateTime.value) {
            // This sheet only closes when a date is picked; the picked value is discarded.
            ModalBottomSheet ( content =  {
                ZIoTFieldValueDate ( name ="",
                    updateValue = { _ ->
                        opendatDateTime.value =  false
                    },
                    oldValues = "")
            },  onDismissRequest =  {
                opendatDateTime.value =  false
            }
            )

        }
        // This sheet closes first and then reports the picked date under the field's name through
        // updateFieldValue.
        if(opendatDateTime.value) {
            ModalBottomSheet ( content =  {
                ZIoTFieldValueDate ( name ="",
                    updateValue = { date ->  opendatDateTime.value=  false
                        updateFieldValue(meta.fieldValue.fieldName, date)
                    },
                    oldValues = "")
            },  onDismissRequest =  {
                opendatDateTime.value =  false
            }
            )

        }
}
