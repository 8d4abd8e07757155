package records.filter

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zoho.iot.common.ConnectionStates
import com.zoho.iot.deviceList.AllowedValueKeyMeta
import com.zoho.iot.filter.data.remote.FetchFieldValueState
import com.zoho.iot.models.commonModel.SelectablePicker
import com.zoho.iot.models.records.FieldMeta
import com.zoho.iot.models.records.SelectableAllowedValue

/*
 * The ZIotFieldValueWrapperView composable draws the field value area in either
 * its enabled state (an expandable value) or its disabled state (a bordered card
 * showing the selected comparator).
 */
@Composable
fun ZIotFieldValueWrapperView(
    connection: State<ConnectionStates>,
    modifier: Modifier,
    filterFieldMeta: FieldMeta,
    onPickerChangeCallback: (Long, String) -> Unit,
    fetchFilterValue: (String, String) -> Unit,
    allowedValuesFilterKey: Map<String, AllowedValueKeyMeta>,
    fetchFilterValue1: Map<String, FetchFieldValueState>,
    getValues: (Boolean, SelectablePicker) -> Unit,
    searchOnCallback: (String, String, Boolean) -> Unit,
    getAllowedValue: (Boolean, SelectableAllowedValue) -> Unit,
    getSimpleTextValue: (String, String) -> Unit,
    getDynamicValues: (String, Boolean, SelectableAllowedValue) -> Unit,
    expandValue: () -> Unit,
    showCalendarCallback: (Boolean) -> Unit,
    updateCheckedValue: () -> Unit
) {

    // Saved across configuration changes, starting at 8. The same value is the content's maxLines
    // and the disabled card's horizontal padding (8 gives 8.dp), so changing it affects both.
    var maxLines by rememberSaveable {
        mutableIntStateOf(8)
    }
    // The context is read once during composition and handed to the content, which is not a
    // composable-scoped lookup.
    val context = LocalContext.current
    when (filterFieldMeta.valueEnableState) {
        FieldValueEnableState.ENABLE -> {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Keyed on isValueExpanded, so toggling expansion animates between the collapsed
                // and expanded content. The content reads the lambda's targetState, not the field,
                // so the outgoing content keeps its old layout during the transition. this@Column
                // passes the outer Column scope because the lambda's own receiver is the animation
                // scope.
                AnimatedContent(
                    targetState = filterFieldMeta.isValueExpanded,
                    label = ""
                ) { targetState ->
                    ZIotFieldValueContent(
                        expanded = targetState,
                        columnScope = this@Column,
                        filterFieldMeta = filterFieldMeta,
                        connection = connection,
                        context = context,
                        getAllowedValue = getAllowedValue,
                        getSimpleTextValue = getSimpleTextValue,
                        getDynamicValues = getDynamicValues,
                        getValues = getValues,
                        fetchFilterValue = fetchFilterValue,
                        searchOnCallback = searchOnCallback,
                        showCalendarCallback = showCalendarCallback,
                        updateCheckedValue = updateCheckedValue,
                        expandValue = expandValue,
                        maxLines = maxLines
                    )
                }

            }
        }
        FieldValueEnableState.DISABLE -> {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = maxLines.dp, vertical = 0.dp),
                colors = CardDefaults.cardColors(
                    containerColor = Color.Transparent
                ),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
            ) {
                // The fixed 45.dp height keeps the card the same size even when the comparator
                // label is empty.
                Box(contentAlignment = Alignment.CenterStart,
                    modifier = Modifier
                        .height(45.dp)
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(start = 10.dp)) {
                    // Shows the first selected comparator. If none is selected, or it has no name,
                    // the label is empty rather than failing.
                    val comparatorName = filterFieldMeta.comparator.find { it.isSelected }?.comparator?.first ?: ""
                    Text(
                        text = comparatorName,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onTertiary
                    )
                }
            }
        }
    }

}
