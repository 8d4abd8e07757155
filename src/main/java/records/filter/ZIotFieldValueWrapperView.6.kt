package records.filter

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zoho.iot.common.ConnectionStates
import com.zoho.iot.models.records.DynamicAllowedValueList
import com.zoho.iot.models.records.DynamicPickList
import com.zoho.iot.models.records.FieldMeta
import com.zoho.iot.models.records.MultiTextTypeFieldMeta
import com.zoho.iot.models.records.TimeZoneField
import com.zoho.iot.utils.Log

// Date-and-time field content: start and end cards when editable, a single formatted card otherwise.
@Composable
private fun zIotFieldValueWrapperViewLambda2021(
    meta: FieldMeta,
    horizontalPaddingState: MutableIntState,
    isCalenderOpenState: MutableState<Boolean>,
    onValueChange: (Boolean) -> Unit,
    animatedContentScope: AnimatedContentScope,
    editable: Boolean
) {
    // Editable mode shows the raw start value (fieldValue) and end value (endDateAndTime) in
    // separate cards. Read-only mode shows only formatedDisplayValue.
    if (editable) {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Card(
                modifier = Modifier.fillMaxWidth()
                    .padding(horizontal = zIotFieldValueWrapperViewLambda1(horizontalPaddingState).dp),
                colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                border = BorderStroke(
                    1.dp,
                    MaterialTheme.colorScheme.outline
                )
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.padding(start = 12.dp)
                ) {
                    // The cast throws ClassCastException unless meta is a
                    // TimeZoneField.DateAndTimeSelectionFieldMeta, so callers must route only that
                    // type here. The same cast is repeated at each use.
                    Text(
                        modifier = Modifier.weight(0.8f),
                        text = (meta as TimeZoneField.DateAndTimeSelectionFieldMeta).fieldValue.fieldValue,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.displayMedium
                    )
                    IconButton(
                        onClick = remember(
                            isCalenderOpenState,
                            onValueChange
                        ) { { onStartFieldClick(onValueChange, isCalenderOpenState) } },
                        content = ComposableSingletonsZIotFieldValueWrapperViewKt.lambda274077325app_idcclientRelease,
                        modifier = Modifier.size(40.dp)
                    )
                }
            }
            Card(
                modifier = Modifier.fillMaxWidth()
                    .padding(horizontal = zIotFieldValueWrapperViewLambda1(horizontalPaddingState).dp),
                colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                border = BorderStroke(
                    1.dp,
                    MaterialTheme.colorScheme.outline
                )
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.padding(start = 12.dp)
                ) {
                    Text(
                        modifier = Modifier.weight(0.8f),
                        text = (meta as TimeZoneField.DateAndTimeSelectionFieldMeta).endDateAndTime.fieldValue,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.displayMedium
                    )
                    IconButton(
                        onClick = remember(
                            isCalenderOpenState,
                            onValueChange
                        ) { { onEndFieldClick(onValueChange, isCalenderOpenState) } },
                        content = ComposableSingletonsZIotFieldValueWrapperViewKt.lambda1252684214app_idcclientRelease,
                        modifier = Modifier.size(40.dp)
                    )
                }
            }
        }
    } else {
        Log.e(
            "dataTimeFieldValue",
            "-- DateAndTimeSelectionFieldMeta  " + (meta as TimeZoneField.DateAndTimeSelectionFieldMeta).fieldValue.fieldValue
        )
        Card(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = zIotFieldValueWrapperViewLambda1(horizontalPaddingState).dp),
            colors = CardDefaults.cardColors(containerColor = Color.Transparent),
            border = BorderStroke(
                1.dp,
                MaterialTheme.colorScheme.outline
            )
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.padding(start = 12.dp)
            ) {
                Text(
                    modifier = Modifier.weight(0.8f),
                    text = (meta as TimeZoneField.DateAndTimeSelectionFieldMeta).formatedDisplayValue,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.displayMedium
                )
                IconButton(
                    onClick = remember(
                        isCalenderOpenState,
                        onValueChange
                    ) { { onFormattedFieldClick(onValueChange, isCalenderOpenState) } },
                    content = ComposableSingletonsZIotFieldValueWrapperViewKt.lambda1364661466app_idcclientRelease,
                    modifier = Modifier.size(40.dp)
                )
            }
        }
    }
}

/**
 * The flag passed to onValueChange tells the caller which bound was tapped: true means start,
 * false means end.
 */
private fun onStartFieldClick(
    onValueChange: (Boolean) -> Unit,
    isCalenderOpenState: MutableState<Boolean>
) {
    // The open state is set to true before the caller is notified, so the callback runs after the
    // state has changed.
    zIotFieldValueWrapperViewLambda2019(isCalenderOpenState, true)
    onValueChange(true)
}

private fun onEndFieldClick(
    onValueChange: (Boolean) -> Unit,
    isCalenderOpenState: MutableState<Boolean>
) {
    zIotFieldValueWrapperViewLambda2019(isCalenderOpenState, true)
    onValueChange(false)
}

/**
 * Passes true, so a tap on the read-only card is reported the same as a tap on the start card.
 */
private fun onFormattedFieldClick(
    onValueChange: (Boolean) -> Unit,
    isCalenderOpenState: MutableState<Boolean>
) {
    zIotFieldValueWrapperViewLambda2019(isCalenderOpenState, true)
    onValueChange(true)
}

// ---------------------------------------------------------
// MultiTextTypeFieldMeta
// ---------------------------------------------------------
private fun onMultiTextValueChange(
    onValueChange: (String, String) -> Unit,
    meta: FieldMeta,
    it: String
) {
    // Sends the field id with the new text so one callback can serve several fields. The cast
    // throws unless meta is a MultiTextTypeFieldMeta.
    onValueChange((meta as MultiTextTypeFieldMeta).id, it)
}

// Helper function for DynamicPickList/DynamicAllowedValueList click
private fun onDynamicFieldClick(
    meta: FieldMeta,
    connectionState: State<ConnectionStates>,
    onClick: () -> Unit,
    context: Context
) {
    // Dynamic pick lists and dynamic allowed-value lists open only when the connection is
    // Available. Every other field type calls onClick whatever the connection state.
    when (meta) {
        is DynamicPickList, is DynamicAllowedValueList -> {
            when (connectionState.value) {
                ConnectionStates.Available -> {
                    onClick()
                }
                else -> {
                    Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT).show()
                }
            }
        }
        else -> {
            onClick()
        }
    }
}

private fun onDynamicFieldClickAlt(
    meta: FieldMeta,
    connectionState: State<ConnectionStates>,
    onClick: () -> Unit,
    context: Context
) {
    // Same rule as onDynamicFieldClick: dynamic lists require ConnectionStates.Available, and
    // other field types always call onClick.
    when (meta) {
        is DynamicPickList, is DynamicAllowedValueList -> {
            when (connectionState.value) {
                ConnectionStates.Available -> {
                    onClick()
                }
                else -> {
                    Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT).show()
                }
            }
        }
        else -> {
            onClick()
        }
    }
}
