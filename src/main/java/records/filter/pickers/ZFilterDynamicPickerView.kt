/*
 * Draws the value picker for one filter field, which is either an editable list or, when the field
 * is disabled, a read-only label showing the comparator. In the editable mode, a search box and a
 * toggle button drive a saved expanded state. While selection is in progress, or the selection
 * state is EMPTY or IDLE, a height-bounded lazy list shows rows for allowed values, picks or
 * users; otherwise the current values appear as chips. The expanded state starts from whether any
 * allowed value is already selected, and it resets when that answer changes. Allowed-value taps
 * and chip removals go back through getDynamicValues, search text goes through searchOnCallback,
 * and every toggle press also calls doneSelectingValue. isDynamicListEmpty decides when the list
 * shows its no-record row.
 */
package records.filter.pickers

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zoho.iot.R
import com.zoho.iot.deviceList.views.ui.theme.Gray11
import com.zoho.iot.models.commonModel.User
import com.zoho.iot.models.records.ListFieldValueState
import com.zoho.iot.models.records.SelectableAllowedValue
import records.FilterSelectionState
import records.FilterSelectionValueState
import records.SearchFieldValueComposable
import records.filter.FieldValueEnableState
import records.filter.value_chips.ZAllowedValuesChipsView
import records.filter.value_chips.ZPickerValuesChipsView

/**
 * Renders one field's picker: fieldValue chooses which kind of row or chip is drawn,
 * searchingValues replaces the allowed values while isValueSearch is true, and comparator.first is
 * the text shown in the disabled state.
 */
@Composable
fun ZFilterDynamicPickerView(
    doneSelectingValue: () -> Unit,
    fieldId: String,
    moduleApiName: String,
    getDynamicValues: (isSelected: Boolean, allowedValue: SelectableAllowedValue) -> Unit,
    searchOnCallback: (searchText: String, isSearchOn: Boolean) -> Unit,
    fieldValue: ListFieldValueState,
    searchingValues : ListFieldValueState,
    selectionState: FilterSelectionValueState,
    isValueSearch: Boolean,
    fieldValueEnableState: FieldValueEnableState,
    comparator: Pair<String, String>,
    fieldValueExpanded: Boolean
) {

    // True only for an AllowedValueList with at least one entry whose isSelected is set; for
    // example, [a(false), b(true)] gives true, while a SimplePickList or UserListMeta always gives
    // false. Keying remember on fieldValue recomputes this whenever a different list instance
    // arrives.
    val persistValue by remember (fieldValue) {
        when (fieldValue) {
            is ListFieldValueState.AllowedValueList -> {
                mutableStateOf(fieldValue.allowedValues.any { it.isSelected })
            }

            else -> { mutableStateOf(false)}
        }
    }

    // Keyed on persistValue, so when it flips the state restarts at Persist (something already
    // selected) or SelectionInProgress (nothing selected). Between such flips, the button's
    // toggles are kept across configuration changes by rememberSaveable.
    val expanded =
        rememberSaveable(persistValue) {
        mutableStateOf(
            if (persistValue) FilterSelectionState.Persist
            else FilterSelectionState.SelectionInProgress,
        )
    }

    // Holds the target angle for the toggle icon; it is saved, but the next line overwrites it on
    // every recomposition.
    val rotation = rememberSaveable {  mutableFloatStateOf(0f) }

    // The angle follows the expanded state: 0 degrees while selecting, and 180 degrees for Persist
    // or DoneSelection.
    rotation.floatValue = if(expanded.value == FilterSelectionState.SelectionInProgress) 0f else 180f

    // ENABLE builds the search, toggle and list or chips, while DISABLE shows only the comparator
    // label.
    when (fieldValueEnableState) {
        FieldValueEnableState.ENABLE -> {
            // This scroll state is remembered inside the ENABLE branch, so it is dropped from
            // composition if the field switches to DISABLE and later comes back.
            val state = rememberLazyListState()
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Keeps a small gap above the search row, in addition to the column's 4 dp
                // spacing.
                Spacer(modifier = Modifier.height(4.dp))
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {

                    // Any change of the search text reopens the list so the results are visible
                    // even if the picker was collapsed.
                    SearchFieldValueComposable(
                        modifier = Modifier.weight(0.8f),
                        fieldId = "dynamic-$fieldId",
                        searchOnCallback = { searchText, isSearchOn ->
                            searchOnCallback(
                                searchText,
                                isSearchOn
                            )
                            expanded.value = FilterSelectionState.SelectionInProgress
                        },
                    )
                    // Toggles between the two main states: SelectionInProgress becomes
                    // DoneSelection, and any other state, including Persist, becomes
                    // SelectionInProgress. doneSelectingValue is called in both directions, not
                    // only when closing.
                    IconButton(
                        onClick = {
                            if (expanded.value == FilterSelectionState.SelectionInProgress) {
                                expanded.value = FilterSelectionState.DoneSelection
                            } else {
                                expanded.value = FilterSelectionState.SelectionInProgress
                            }
                            doneSelectingValue()
                        },
                        modifier = Modifier.weight(0.15f)
                    ) {
                        // Shows a tick while selecting, which is a confirm action, and a chevron
                        // otherwise. The rotationZ animation moves between 0 and 180 degrees, so
                        // the chevron is drawn turned over whenever it is visible.
                        Icon(
                            modifier = Modifier
                                .align(Alignment.CenterVertically)
                                .graphicsLayer(
                                    rotationZ = animateFloatAsState(
                                        targetValue = rotation.floatValue,
                                        label = ""
                                    ).value
                                ),
                            painter = if(expanded.value == FilterSelectionState.SelectionInProgress) painterResource(R.drawable.tick) else painterResource(
                                R.drawable.cheveron_down
                            ),
                            contentDescription = "",
                            tint = MaterialTheme.colorScheme.onSurface
                        )
                    }
                }
                // The list is shown when the user is selecting, or when selectionState is EMPTY or
                // IDLE, even if expanded is DoneSelection or Persist; for example, DoneSelection
                // with IDLE still lists the rows. Only the remaining selection states fall through
                // to the chip view.
                if ((expanded.value == FilterSelectionState.SelectionInProgress || selectionState == FilterSelectionValueState.EMPTY || selectionState == FilterSelectionValueState.IDLE)) {
                    // The height is clamped to 50–150 dp, so long lists scroll inside this box
                    // instead of pushing the rest of the form down.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 50.dp, max = 150.dp),
                        state = state
                    ) {
                        // The no-record row is added before the rows below; when it appears, the
                        // branch that follows adds no rows because its source list is empty.
                        if (isDynamicListEmpty(fieldValue, searchingValues, isValueSearch)) item { NoRecordFound() }

                        when (fieldValue) {
                            is ListFieldValueState.AllowedValueList -> {

                                // While searching, the search results replace the full
                                // allowed-value list. This needs searchingValues to be an
                                // AllowedValueList, because the cast fails for any other kind.
                                if(isValueSearch) {
                                    val searchFieldValues =
                                        (searchingValues as ListFieldValueState.AllowedValueList).allowedValues
                                    // isLsView turns on once there are more than 100 results, for
                                    // example 101 but not 100. The row callback reports the row's
                                    // own allowedValueData together with the tapped state.
                                    items(
                                        items = searchFieldValues
                                    ){ allowedValueData->

                                        MembersFieldSelectionComposable(
                                            isLsView = searchFieldValues.size > 100,
                                            populateData = AllowedValuePopulateData(
                                                item = allowedValueData,
                                                icon = "",
                                                name = allowedValueData.allowedValue.label,
                                                isSelected = allowedValueData.isChecked || allowedValueData.isSelected
                                            ),
                                            fieldValueSelected = { isSelected , item->
                                                getDynamicValues(isSelected, allowedValueData)
                                            }
                                        )
                                    }

                                } else {
                                    // Outside search, as in search, a row is ticked while its
                                    // value is checked (pending) or selected (kept).
                                    val fieldValues = fieldValue.allowedValues
                                    // This mirrors the search branch, but over the full list;
                                    // isLsView depends on the full list size, and taps go to
                                    // getDynamicValues in the same way.
                                    items(
                                        items = fieldValues
                                    ) { allowedValueData ->


                                        MembersFieldSelectionComposable(
                                            isLsView = fieldValues.size > 100,
                                            populateData = AllowedValuePopulateData(
                                                item = allowedValueData,
                                                icon = "",
                                                name = allowedValueData.allowedValue.label,
                                                isSelected = allowedValueData.isChecked || allowedValueData.isSelected
                                            ),
                                            fieldValueSelected = { isSelected , item->
                                                getDynamicValues(isSelected, allowedValueData)
                                            }
                                        )
                                    }
                                }
                            }

                            is ListFieldValueState.SimplePickList -> {
                                // Each pick shows its display value and is ticked when
                                // selected.
                                items(
                                    items = fieldValue.picks
                                ) { pickListItem ->
                                    MembersFieldSelectionComposable(
                                        isLsView = false,
                                        populateData = AllowedValuePopulateData(
                                            item = pickListItem,
                                            icon = "",
                                            name = pickListItem.display_value,
                                            isSelected = pickListItem.isSelected
                                        ),
                                        fieldValueSelected = { isSelected, item -> }
                                    )
                                }
                            }

                            is ListFieldValueState.UserListMeta -> {
                                // User rows are always drawn unticked, and they are labelled with
                                // the user's name.
                                items(
                                    items = fieldValue.users
                                ) { user ->
                                    MembersFieldSelectionComposable(
                                        isLsView = false,
                                        populateData = AllowedValuePopulateData(
                                            item = user,
                                            icon = "",
                                            name = user.name,
                                            isSelected = false
                                        ),
                                        fieldValueSelected = { isSelected, item -> }
                                    )
                                }

                            }


                        }
                    }

                } else {

                    // This is the collapsed view, which shows the current values as chips instead
                    // of list rows.
                    when (fieldValue) {
                        is ListFieldValueState.AllowedValueList -> {
                            // Removing an allowed-value chip reports that value as deselected by
                            // calling getDynamicValues(false, value), the same call a row untick
                            // makes.
                            ZAllowedValuesChipsView(
                                allowedValues =  fieldValue.allowedValues,
                                removeSelectedAllowedValue = { allowedValue->
                                    getDynamicValues(false, allowedValue)
                                }
                            )
                        }

                        is ListFieldValueState.SimplePickList -> {
                            // Picks are shown through the picker chip view, which is given the
                            // full picks list.
                            ZPickerValuesChipsView(picks =  fieldValue.picks, removeSelectedPickerValue = { picker->
                            })
                        }

                        is ListFieldValueState.UserListMeta -> {
                            // Every user in the list gets a chip, and none of them is filtered by
                            // selection.
                            UserFieldChipComposable(
                                list = fieldValue.users
                            )
                        }
                    }

                }
            }
        }

        // In the disabled mode, a fixed 45 dp strip with a start inset shows comparator.first, and
        // no search box or list is drawn.
        FieldValueEnableState.DISABLE -> {
            // The Gray11 background marks the strip as non-editable, which sets it apart from the
            // surface colour used by the enabled mode.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(45.dp)
                    .background(Gray11)
                    .padding(start = 10.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                Text(
                        modifier = Modifier,
                        text = comparator.first,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.labelMedium
                    )
            }
        }
    }
}

/**
 * Lays out one assist chip per user in a FlowRow, so the chips wrap onto new lines when the width
 * runs out; an empty list draws nothing.
 */
@Composable
private fun UserFieldChipComposable(
    list: List<User>
) {
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 0.dp),
        horizontalArrangement = Arrangement.Start,
    ) {
        // Each chip shows the user's name on a single line, cut off with an ellipsis when it is
        // too long, and has a close icon in a 10 dp minimum-size button.
        list.forEach { user ->
            AssistChip(
                modifier = Modifier
                    .padding(horizontal = 8.dp)
                    .align(Alignment.CenterVertically),
                onClick = {},
                label = {
                    Text(
                        text = user.name,
                        color = MaterialTheme.colorScheme.onSurface,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelMedium
                    )
                },
                trailingIcon = {
                    val iconDim = 10.dp
                    IconButton(
                        onClick = {},
                        modifier = Modifier.sizeIn(iconDim, iconDim)
                    ) {
                        // The close icon uses the onSurface tint, which matches the colour of the
                        // label text.
                        Icon(
                            painter = painterResource(
                                id = R.drawable.close
                            ),
                            contentDescription = "",
                            tint = MaterialTheme.colorScheme.onSurface
                        )
                    }
                },
                shape = RoundedCornerShape(9.dp),
                border = BorderStroke(
                    width = 1.dp,
                    color = MaterialTheme.colorScheme.outline
                )

            )
        }
    }
}


// True when the rows the list would show are none, so that the "no entry" row stands alone.
private fun isDynamicListEmpty(
    fieldValue: ListFieldValueState,
    searchingValues: ListFieldValueState,
    isValueSearch: Boolean
): Boolean = when (fieldValue) {
    is ListFieldValueState.AllowedValueList ->
        (if (isValueSearch) (searchingValues as ListFieldValueState.AllowedValueList) else fieldValue).allowedValues.isEmpty()
    is ListFieldValueState.SimplePickList -> fieldValue.picks.isEmpty()
    is ListFieldValueState.UserListMeta -> fieldValue.users.isEmpty()
}
