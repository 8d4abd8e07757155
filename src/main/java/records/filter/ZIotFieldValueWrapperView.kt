/*
 * Draws the value editor of one filter field inside the filter sheet's list. The connection-aware
 * overload takes the host's getX callbacks. It shows a read-only comparator card when the field's
 * value is disabled; otherwise it animates into ZIotFieldValueContent, which binds those callbacks
 * into the onX parameters of the meta-based overload. That overload branches on the field's
 * runtime type: while expanded it shows the matching picker, dynamic list, date or time cards or
 * text box, and while collapsed a compact card that opens the editor or reports how many values
 * are selected. A single padding integer, 8 by default, flows from the first overload as maxLines
 * into a MutableIntState and is read as the dp horizontal padding of the editor cards. Dynamic
 * lists load by state: a DynamicPickList is fetched as it opens, a DynamicAllowedValueList while
 * its expanded card finds it unloaded, and either opens only while the connection is Available.
 */
package records.filter

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.zoho.iot.R
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.material3.Text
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
import com.zoho.iot.models.commonModel.SelectablePicker
import com.zoho.iot.models.records.FieldMeta
import com.zoho.iot.models.records.SelectableAllowedValue
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.IconButton
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.zoho.iot.composeui.commonui.ErrorTextComposable
import com.zoho.iot.composeui.commonui.LoaderComposable
import com.zoho.iot.models.records.AllowedValue
import com.zoho.iot.models.records.AllowedValuesFieldType
import com.zoho.iot.models.records.DynamicAllowedValueList
import com.zoho.iot.models.records.DynamicPickList
import com.zoho.iot.models.records.FieldValueResponseState
import com.zoho.iot.models.records.ListFieldValueState
import com.zoho.iot.models.records.MultiTextTypeFieldMeta
import com.zoho.iot.models.records.PickListField
import com.zoho.iot.models.records.TextTypeFieldMeta
import com.zoho.iot.models.records.TimeZoneField
import com.zoho.iot.utils.Log
import com.zoho.iot.utils.OperattorKey
import records.filter.pickers.ZFilterAllowedValuePickerView
import records.filter.pickers.ZFilterDynamicPickerView
import records.filter.pickers.ZFilterPickListPickerView
import records.filter.pickers.ZIotSinglePickerView
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.Icons.Filled
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType

/**
 * Calendar icon from the calender_sm drawable, tinted onSurface, with an empty content
 * description. DateAndTimeFieldContent passes it as the start card's IconButton content. As a
 * top-level val, the same lambda instance is handed over on every recomposition.
 */
internal val calendarIconLambda1: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.calender_sm),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
/**
 * Same icon as calendarIconLambda1. DateAndTimeFieldContent uses it on the end card's button.
 */
internal val calendarIconLambda2: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.calender_sm),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
/**
 * Same icon again, used on DateAndTimeFieldContent's single formatted card.
 */
internal val calendarIconLambda3: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.calender_sm),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
/**
 * Draws the same calender_sm icon, tinted onSurface, as calendarIconLambda1. The numbered lambdas
 * up to calendarIconLambda18 have identical bodies.
 */
internal val calendarIconLambda4: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.calender_sm),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
internal val calendarIconLambda5: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.calender_sm),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
internal val calendarIconLambda6: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.calender_sm),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
internal val calendarIconLambda7: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.calender_sm),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
internal val calendarIconLambda8: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.calender_sm),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
internal val calendarIconLambda9: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.calender_sm),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
internal val calendarIconLambda10: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.calender_sm),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
internal val calendarIconLambda11: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.calender_sm),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
internal val calendarIconLambda12: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.calender_sm),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
internal val calendarIconLambda13: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.calender_sm),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
internal val calendarIconLambda14: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.calender_sm),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
/**
 * Chevron icon from the cheveron drawable, tinted onSurface, with an empty content description.
 */
internal val chevronIconLambda: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.cheveron),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
internal val calendarIconLambda15: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.calender_sm),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
internal val calendarIconLambda16: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.calender_sm),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
internal val calendarIconLambda17: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.calender_sm),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
internal val calendarIconLambda18: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.calender_sm),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}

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
    fetchFieldValues: Map<String, Boolean>,
    getValues: (Boolean, SelectablePicker) -> Unit,
    searchOnCallback: (String, String, Boolean) -> Unit,
    getAllowedValue: (Boolean, SelectableAllowedValue) -> Unit,
    getSimpleTextValue: (String, String) -> Unit,
    getDynamicValues: (String, Boolean, SelectableAllowedValue) -> Unit,
    expandValue: () -> Unit,
    showCalendarCallback: (Boolean) -> Unit,
    updateCheckedValue: () -> Unit
) {

    // Saved across configuration changes, starting at 8. The same value is the horizontal padding
    // of the content's cards (passed as maxLines) and of the disabled card (8 gives 8.dp), so
    // changing it affects both.
    var horizontalPadding by rememberSaveable {
        mutableIntStateOf(8)
    }
    // LocalContext.current is a composable read, so it is taken here rather than inside click
    // lambdas. ZIotFieldValueContent needs it to show the no-connection toast when a dynamic list
    // is tapped offline.
    val context = LocalContext.current
    // The field's valueEnableState decides the whole layout: ENABLE draws the animated editor, and
    // DISABLE draws a fixed 45.dp card that only names the selected comparator.
    when (filterFieldMeta.valueEnableState) {
        FieldValueEnableState.ENABLE -> {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // targetState is passed into the content lambda rather than read again from
                // filterFieldMeta. During a transition the outgoing content therefore keeps
                // drawing the old expanded value while the incoming content draws the new one.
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
                        maxLines = horizontalPadding
                    )
                }

            }
        }
        FieldValueEnableState.DISABLE -> {
            // Transparent container with an outline border. With the saved padding of 8, its sides
            // sit 8.dp in from the column, the same inset the enabled cards get from fieldWidth.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = horizontalPadding.dp, vertical = 0.dp),
                colors = CardDefaults.cardColors(
                    containerColor = Color.Transparent
                ),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
            ) {
                Box(contentAlignment = Alignment.CenterStart,
                    modifier = Modifier
                        .height(45.dp)
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(start = 10.dp)) {
                    // The first comparator flagged isSelected supplies the label: for a selected
                    // Pair(name, key), the first element is shown. With none selected the text is
                    // empty, and the box keeps its 45.dp height.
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

/**
 * Body of the connection-aware overload: the per-type editor of the onX overload, fed from the
 * getX callbacks. Dynamic lists open only while the connection is Available.
 */
@Composable
internal fun ZIotFieldValueContent(
    expanded: Boolean,
    columnScope: ColumnScope,
    filterFieldMeta: FieldMeta,
    connection: State<ConnectionStates>,
    context: Context,
    getAllowedValue: (Boolean, SelectableAllowedValue) -> Unit,
    getSimpleTextValue: (String, String) -> Unit,
    getDynamicValues: (String, Boolean, SelectableAllowedValue) -> Unit,
    getValues: (Boolean, SelectablePicker) -> Unit,
    fetchFilterValue: (String, String) -> Unit,
    searchOnCallback: (String, String, Boolean) -> Unit,
    showCalendarCallback: (Boolean) -> Unit,
    updateCheckedValue: () -> Unit,
    expandValue: () -> Unit,
    maxLines: Int
) {
    // Keyed on expanded, so a new state seeded with the current value is created whenever the flag
    // flips. The collapsed card's click reads it with !!, which holds because it is never seeded
    // with null here.
    val isExpandedState = remember(expanded) { mutableStateOf<Boolean?>(expanded) }
    // Keyed on maxLines, so a changed padding integer creates a fresh state. The meta-based
    // overload reads it as fieldWidth and pads its cards by that many dp; for example, 8 gives
    // 8.dp.
    val fieldWidthState = remember(maxLines) { mutableIntStateOf(maxLines) }
    ZIotFieldValueWrapperView(
        meta = filterFieldMeta,
        isExpandedState = isExpandedState,
        isValueExpanded = expanded,
        // A dynamic pick list's branch draws nothing while Idle, so its values are asked for as it
        // opens, as the allowed-value branch asks for its own.
        onOpen = { onDynamicFieldClick(filterFieldMeta, connection, {
            // expandValue runs before the fetch check, and both run only if onDynamicFieldClick
            // lets the click through. Dynamic fields need the connection to be Available at tap
            // time; other fields always pass.
            expandValue()
            // Only Idle triggers a fetch. Loading, Data, Empty and Error leave the list as it is,
            // so reopening a loaded or failed pick list sends no new request.
            if (filterFieldMeta is DynamicPickList && filterFieldMeta.fieldValue == FieldValueResponseState.Idle) fetchFilterValue(filterFieldMeta.id, filterFieldMeta.url)
        }, context) },
        onPickerSelect = { field, checked, value ->
            if (field is DynamicPickList) onPickListValueSelected(getDynamicValues, field, checked, value)
            else onAllowedValueSelected(getDynamicValues, field, checked, value)
        },
        onSearch = searchOnCallback,
        onTextChange = { field, text ->
            if (field is MultiTextTypeFieldMeta) onMultiTextValueChange(getSimpleTextValue, field, text)
            else onTextValueChanged(getSimpleTextValue, field, text)
        },
        onValueSelected = getAllowedValue,
        onExpandedChange = showCalendarCallback,
        onToggle = updateCheckedValue,
        onNext = {},
        onPrevious = {},
        onScrollToSelected = {},
        onDynamicLoad = fetchFilterValue,
        onPickSelected = getValues,
        fieldWidthState = fieldWidthState
    )
}

/**
 * The selected values of a list field, as the collapsed card counts them: SelectableAllowedValue
 * for allowed-value lists, AllowedValue for dynamic lists, SelectablePicker for pick lists; null
 * for other types and for dynamic values that are not loaded.
 */
private fun FieldMeta.getSelectedValue(): ArrayList<*>? = when (this) {
    is AllowedValuesFieldType -> ArrayList(fieldValue.allowedValues.filter { it.isSelected })
    is PickListField -> ArrayList(fieldValue.picks.filter { it.isSelected })
    is DynamicAllowedValueList -> selectedDynamicValues(fieldValue)
    is DynamicPickList -> selectedDynamicValues(fieldValue)
    else -> null
}

/**
 * Returns null unless the state is Data holding an AllowedValueList; otherwise it keeps the
 * selected entries and unwraps each to its inner AllowedValue. For three loaded values with two
 * selected, it yields a two-element list. A state that is not Data gives null, which the collapsed
 * card treats like no selection, so it opens the editor.
 */
private fun selectedDynamicValues(state: FieldValueResponseState<*>): ArrayList<AllowedValue>? =
    ((state as? FieldValueResponseState.Data<*>)?.value as? ListFieldValueState.AllowedValueList)
        ?.allowedValues?.filter { it.isSelected }?.mapTo(ArrayList()) { it.allowedValue }

// The padding state read as dp by the two-card and one-card contents.
private fun readPadding(state: MutableIntState): Int = state.intValue

// Shows the value editor of a filter field: the full picker or editor while expanded,
// a compact summary card while collapsed.
@Composable
fun ZIotFieldValueWrapperView(
    meta: FieldMeta,
    isExpandedState: MutableState<Boolean?>,
    isValueExpanded: Boolean,
    onOpen: () -> Unit,
    onPickerSelect: (FieldMeta, Boolean, SelectableAllowedValue) -> Unit,
    onSearch: (String, String, Boolean) -> Unit,
    onTextChange: (FieldMeta, String) -> Unit,
    onValueSelected: (fieldValue: Boolean, SelectableAllowedValue) -> Unit,
    onExpandedChange: (existingSelectedValue: Boolean) -> Unit,
    onToggle:()->Unit,
    onNext: () -> Unit,
    onPrevious: (Boolean) -> Unit,
    onScrollToSelected: (FieldMeta) -> Unit,
    onDynamicLoad: (String, String) -> Unit,
    onPickSelected: (Boolean, SelectablePicker) -> Unit,
    fieldWidthState: MutableIntState
) {
    // Captured by the collapsed card's click lambdas, which cannot read LocalContext themselves,
    // so they can show the selected-count toast.
    val context = LocalContext.current
    // Delegated read: every use of fieldWidth reads fieldWidthState.intValue during composition,
    // so writing a new int into the state recomposes the cards with the new padding.
    val fieldWidth by fieldWidthState
    // Read-only view of isExpandedState, used by the click lambdas and as their remember key. The
    // handlers read .value when tapped, not the value seen at composition.
    val expandedState: State<Boolean?> = isExpandedState
    Column {
    // Each change of isValueExpanded animates between the full editor and the summary card. The
    // lambda's expanded parameter, not isValueExpanded, picks the branch, so the outgoing content
    // keeps its old layout while it fades.
    AnimatedContent(targetState = isValueExpanded) { expanded ->
    if (expanded) {

        // Allowed-value fields split on isSingleSelect. A single-choice field gets a picker with
        // no search; a multi-select field gets a picker that also receives the search results and
        // the search flag.
        if (meta is AllowedValuesFieldType) {
            if (meta.isSingleSelect) {
                Card(
                    modifier = Modifier.fillMaxWidth()
                        .padding(horizontal =fieldWidth.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                ) {
                    // The callbacks are wrapped in remember keyed on the incoming lambdas, so the
                    // picker gets the same instances across recompositions until the host passes
                    // new callbacks. The comparator falls back to Pair("", "") when none is
                    // selected.
                    ZIotSinglePickerView(
                        meta.fieldValue.allowedValues,
                        onValueSelected = remember(onValueSelected) { { isSelected, selectedValue -> onValueSelected(isSelected, selectedValue) } },
                        meta.selectedValue,
                        meta.valueEnableState,
                        meta.comparator.firstOrNull { it.isSelected }?.comparator ?: Pair(
                            "",
                            ""
                        ),
                        onToggle = remember(onToggle) { { onToggle() } }

                    )
                }
            } else {
                Card(
                    modifier = Modifier.fillMaxWidth()
                        .padding(horizontal =fieldWidth.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                ) {
                    // Receives both the full allowed values and meta.searchingValues, with
                    // isValueSearchOn telling the picker which list applies. onSearch is bound to
                    // meta.id and keyed on meta as well, so a new field object yields a new lambda
                    // carrying the new id.
                    ZFilterAllowedValuePickerView(
                        onToggle = remember(onToggle) { { onToggle() } },
                        parentID = meta.id,
                        meta.fieldValue.allowedValues,
                        meta.searchingValues.allowedValues,
                        listdata =  false,
                        onSearch = remember(onSearch, meta) { { query, isSearchOn -> onSearch(meta.id, query, isSearchOn) } },
                        onSelectValue = remember(onValueSelected) { { isSelected, selectedValue -> onValueSelected(isSelected, selectedValue) } },
                        selectedValues = meta.selectedValue,
                        isValueSearchOn = meta.isValueSearchOn,
                        valueEnable = meta.valueEnableState,
                        comparator = meta.comparator.firstOrNull { it.isSelected }?.comparator
                            ?: Pair("", ""),
                            isValueExpanded = meta.isValueExpanded
                        )
                }
            }
        } else if (meta is DynamicAllowedValueList) {

            // Unlike the dynamic pick list branch, the dynamic allowed-value list is drawn inside
            // a bordered card in every load state.
            Card(
                modifier=Modifier.fillMaxWidth().padding(horizontal =fieldWidth.dp),
                colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            ) {



                // Values are only requested while nothing has been loaded yet.
                when (meta.fieldValue) {

                    is FieldValueResponseState.Error,
                    is FieldValueResponseState.Empty,
                    is FieldValueResponseState.Data,
                    is FieldValueResponseState.Loading ->{}
                    else ->{
                        // This call sits in composition, not in an effect. Every pass of this
                        // branch that still finds the state outside the four listed cases asks for
                        // the values again, until the host moves the state to Loading or another
                        // listed state.
                        onDynamicLoad(meta.id,meta.url)
                    }
                }

                // Logs the current load state at error level under the tag dataTimeFieldValue on
                // each composition of this branch.
                Log.e("dataTimeFieldValue","-- DynamicAllowedValueList  ${meta.fieldValue}")
                // Picks the body from the load state: Empty shows the no_entry text, Error shows
                // the error's code and message, Loading shows a spinner, Data shows the dynamic
                // picker, and Idle shows nothing while the request made above is pending.
                when (meta.fieldValue) {

                    is FieldValueResponseState.Empty -> {
                        // Empty and Loading both use a centred 130.dp column, so the card keeps
                        // the same height as it moves between those two states.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(130.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Spacer(modifier = Modifier.height(4.dp))
                            Text(
                                stringResource( R.string.no_entry),
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.displaySmall
                            )
                        }

                    }

                    is FieldValueResponseState.Error ->
                    {
                        // Smart-cast to Error, so the response's own error text and code can be
                        // handed to the shared error view in labelMedium.
                        val error=meta.fieldValue
                        val message=error.error
                        val code=error.code
                        ErrorTextComposable(code, message, false, onRetry = {
                        }, style = MaterialTheme.typography.labelMedium)
                    }
                    is FieldValueResponseState.Loading->
                    {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(130.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {

                            Spacer(modifier = Modifier.height(4.dp))

                            // LoaderComposable sits in the centre of the 130.dp column while the
                            // request runs.
                            LoaderComposable()

                        }

                    }
                    is FieldValueResponseState.Data->{

                        // The generic argument of the searchingValues cast is erased, so at runtime
                        // only the Data class is checked, not the list type inside it. Search
                        // results that are not Data yet fall back to an empty AllowedValueList, so
                        // the picker gets an empty search list instead of null.
                        ZFilterDynamicPickerView(
                            doneSelectingValue = remember(onToggle) { { onToggle() } },
                            fieldId = meta.id,
                            moduleApiName = meta.moduleApiName,
                            getDynamicValues = remember(
                                onPickerSelect,
                                meta
                            ) { { isSelected, selectedValue -> onPickerSelect(meta, isSelected, selectedValue) } } ,
                            searchOnCallback =  remember(
                                onSearch,
                                meta
                            ) { { query, isSearchOn -> onSearch(meta.id, query, isSearchOn) } },
                            fieldValue = meta.fieldValue.value,
                            selectionState = meta.selectedValue,
                            searchingValues = (meta.searchingValues as? FieldValueResponseState.Data<ListFieldValueState.AllowedValueList>)?.value
                                ?: ListFieldValueState.AllowedValueList(allowedValues = arrayListOf()),
                            isValueSearch = meta.isValueSearchOn,
                            fieldValueEnableState = meta.valueEnableState,
                            comparator = meta.comparator.firstOrNull { it.isSelected }?.comparator
                                ?: Pair("", ""),

                            fieldValueExpanded = meta.isValueExpanded

                        )
                    }
                    // Idle draws nothing. It is the state in which onDynamicLoad was called above,
                    // so the card stays empty until the request moves the state on.
                    FieldValueResponseState.Idle->{}
                }



            }

        }
        else if (meta is DynamicPickList) {



           // A dynamic pick list has no surrounding card and never starts its own request here.
           // ZIotFieldValueContent's onOpen fetches it while it is Idle, so Idle draws nothing
           // until that request changes the state.
           when (meta.fieldValue) {

                is FieldValueResponseState.Empty -> {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(130.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            stringResource( R.string.no_entry),
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.displaySmall
                        )
                    }

                }

                is FieldValueResponseState.Error ->
                {
                    // Unlike the allowed-value list, this branch shows a fixed message and code 0
                    // instead of the details carried by the Error state.
                    val message="Something went wrong"
                    val code=0
                    ErrorTextComposable(code, message, false, onRetry = {
                    })
                }
                is FieldValueResponseState.Loading->
                {
                    // The same centred 130.dp column as Empty, here holding the loader.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(130.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {

                        Spacer(modifier = Modifier.height(4.dp))

                        LoaderComposable()

                    }

                }
                is FieldValueResponseState.Data->{
                    // The same picker call as the DynamicAllowedValueList branch. Its selections
                    // reach onPickerSelect, which ZIotFieldValueContent routes through
                    // onPickListValueSelected for this type.
                    ZFilterDynamicPickerView(
                        doneSelectingValue = remember(onToggle) { { onToggle() } },
                        fieldId = meta.id,
                        moduleApiName = meta.moduleApiName,
                        getDynamicValues = remember(
                            onPickerSelect,
                            meta
                        ) { { isSelected, selectedValue -> onPickerSelect(meta, isSelected, selectedValue) } } ,
                        searchOnCallback =  remember(
                            onSearch,
                            meta
                        ) { { query, isSearchOn -> onSearch(meta.id, query, isSearchOn) } },
                        fieldValue = meta.fieldValue.value,
                        selectionState = meta.selectedValue,
                        searchingValues = (meta.searchingValues as? FieldValueResponseState.Data<ListFieldValueState.AllowedValueList>)?.value
                            ?: ListFieldValueState.AllowedValueList(allowedValues = arrayListOf()),
                        isValueSearch = meta.isValueSearchOn,
                        fieldValueEnableState = meta.valueEnableState,
                        comparator = meta.comparator.firstOrNull { it.isSelected }?.comparator
                            ?: Pair("", ""),

                        fieldValueExpanded = meta.isValueExpanded

                    )
                }
                FieldValueResponseState.Idle->{}
            }
        } else if (meta is PickListField) {
            // Pick lists use their own picker. Its selections go to onPickSelected as
            // SelectablePicker values rather than through onPickerSelect.
            Card(
                modifier = Modifier.fillMaxWidth()
                    .padding(horizontal =fieldWidth.dp),
                colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            ) {
                // The positional false follows the picks list. onToggle is passed twice, as
                // onToggle and as onToggleAgain, each wrapped in its own remembered lambda.
                ZFilterPickListPickerView(
                    onToggle = remember(onToggle) { { onToggle() } },
                    parentID = meta.id,
                    meta.fieldValue.picks, false,
                    onSearch = remember(
                        onSearch,
                        meta
                    ) { { query, isSearchOn -> onSearch(meta.id, query, isSearchOn) } },
                    onSelectValue = remember(onPickSelected) { { isSelected, selectedValue -> onPickSelected(isSelected, selectedValue) } },
                    selectedValues = meta.selectedValue,
                    searchingValues = meta.searchingValues.picks,
                    isValueSearchOn = meta.isValueSearchOn,
                    valueEnable = meta.valueEnableState,
                    comparator = meta.comparator.firstOrNull { it.isSelected }?.comparator
                        ?: Pair("", ""), onToggleAgain=remember(onToggle) { { onToggle() } },
                )

            }
        } else if (meta is TimeZoneField.TimeSelectionFieldMeta) {
            // The second element of the selected comparator pair is the key that is compared. When
            // nothing is selected it is null and the field shows one value.
            val comparison =
                meta.comparator.firstOrNull { it.isSelected }?.comparator?.second
            val isBetween =
                (comparison == OperattorKey.betweenText)
            // Between stacks a start card and an end card; any other comparator shows only the
            // start card. Switching comparator animates between the two layouts.
            AnimatedContent(
                targetState = isBetween
            ) { targetBetween ->
                if (targetBetween) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = fieldWidth.dp),
                            colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                        ) {
                            // Saved across configuration changes and set to true when the clock
                            // button is tapped.
                            var isExpanded by rememberSaveable { mutableStateOf<Boolean>(true) }
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                modifier = Modifier.padding(start = 12.dp)
                            ) {
                                // Shows the stored start time string as it is. The 0.8 weight
                                // leaves the clock button its 40.dp at the row's end.
                                Text(
                                    text = meta.fieldValue.fieldValue,
                                    modifier = Modifier.weight(0.8f),
                                    color = MaterialTheme.colorScheme.onSurface,
                                    style = MaterialTheme.typography.displayMedium
                                )

                                // Reports true to mark the start value. The end card's button
                                // below reports false, and the single-value card's button also
                                // reports true.
                                IconButton(
                                    onClick = {
                                        isExpanded = true
                                        onExpandedChange(true)
                                    },
                                    modifier = Modifier
                                        .size(40.dp)
                                ) {
                                    Icon(
                                        imageVector = Icons.Filled.AccessTime,
                                        contentDescription = "Select value",
                                        modifier = Modifier.size(20.dp)
                                    )
                                }
                            }
                        }

                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = fieldWidth.dp),
                            colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                        ) {
                            var isExpanded by rememberSaveable { mutableStateOf<Boolean>(true) }
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                modifier = Modifier.padding(start = 12.dp)
                            ) {
                                // The end card shows endTime's stored string.
                                Text(
                                    text = meta.endTime.fieldValue,
                                    modifier = Modifier.weight(0.8f),
                                    color = MaterialTheme.colorScheme.onSurface,
                                    style = MaterialTheme.typography.displayMedium
                                )

                                // false asks for the end value of the range.
                                IconButton(
                                    onClick = {
                                        isExpanded = true
                                        onExpandedChange(false)
                                    },
                                    modifier = Modifier
                                        .size(40.dp)
                                ) {
                                    Icon(
                                        imageVector = Icons.Filled.AccessTime,
                                        contentDescription = "Select value",
                                        modifier = Modifier.size(20.dp)
                                    )
                                }
                            }
                        }
                    }

                } else {
                    // With any comparator other than between, only the start card is shown, and
                    // endTime is not displayed.
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = fieldWidth.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)


                    ) {
                        var isExpanded by rememberSaveable { mutableStateOf<Boolean>(true) }
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            modifier = Modifier.padding(start = 12.dp)
                        ) {
                            Text(
                                text = meta.fieldValue.fieldValue,
                                modifier = Modifier.weight(0.8f),
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.displayMedium
                            )

                            // Same as the range's start button: it reports true through
                            // onExpandedChange.
                            IconButton(
                                onClick = {
                                    isExpanded = true
                                    onExpandedChange(true)
                                },
                                modifier = Modifier.size(40.dp)
                            ) {
                                Icon(
                                    imageVector = Icons.Filled.AccessTime,
                                    contentDescription = "Select value",
                                    modifier = Modifier.size(20.dp)
                                )
                            }
                        }
                    }
                }
            }
        } else if (meta is TimeZoneField.DateSelectionFieldMeta) {
            val comparison =
                meta.comparator.firstOrNull { it.isSelected }?.comparator?.second
            val isBetween =
                (comparison == OperattorKey.betweenText)
            // Logs the start value's raw string at error level each time this branch composes.
            Log.e("dataTimeFieldValue","-- DateSelectionFieldMeta  ${meta.fieldValue.fieldValue}")

            // As with time fields, between swaps a single card for a range card; here both dates
            // sit in one card drawn by DateSelectionComposealbe.
            AnimatedContent(
                targetState = isBetween
            ) { targetBetween ->
                if (targetBetween) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = fieldWidth.dp),
                            colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                        ) {



                            // Start and end selection both go to onExpandedChange. The inner
                            // padding repeats fieldWidth, so with the default 8 the content sits
                            // 16.dp from the column edge: 8.dp from the card's own padding and
                            // 8.dp inside it.
                            DateSelectionComposealbe(
                                startField = meta.fieldValue,
                                onSelectStart = onExpandedChange,
                                endField = meta.endDate,
                                onSelectEnd = onExpandedChange,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(
                                        horizontal = fieldWidth.dp,
                                        vertical = 10.dp
                                    ),
                                containerColor = MaterialTheme.colorScheme.background
                            )


                        }
                    }
                } else {
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = fieldWidth.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                    ) {




                        // This is the same call as the range branch except for singleField = true.
                        // endDate is still passed.
                        DateSelectionComposealbe(
                            startField = meta.fieldValue,
                            onSelectStart = onExpandedChange,
                            endField = meta.endDate,
                            singleField = true,
                            onSelectEnd = onExpandedChange,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(
                                    horizontal = fieldWidth.dp,
                                    vertical = 10.dp
                                ),
                            containerColor = MaterialTheme.colorScheme.background
                        )


                    }
                }
            }
        } else if (meta is TimeZoneField.DateAndTimeSelectionFieldMeta) {
            // One saved flag is shared by both DateAndTimeSelectionView calls below and by the
            // single-value card, so a change made through one is seen by the others. It is
            // remembered outside the inner AnimatedContent, so its value survives switching
            // between the range and single layouts.
            val isEven = rememberSaveable { mutableStateOf<Boolean>(true) }
            val comparison =
                meta.comparator.firstOrNull { it.isSelected }?.comparator?.second
            val isBetween =
                (comparison == OperattorKey.betweenText)
            // Between stacks two cards, one for fieldValue and one for endDateAndTime; otherwise
            // one card is shown in single-selection mode.
            AnimatedContent(
                targetState = isBetween
            ) { targetBetween ->
                if (targetBetween) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = fieldWidth.dp),
                            colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                        ) {
                            // Each view receives fieldWidth as an Int and forwards its own isStart
                            // flag to onExpandedChange. The view, not this code, decides which end
                            // a tap picks.
                            DateAndTimeSelectionView(
                                meta.fieldValue,
                                fieldWidthDp = fieldWidth,
                                onSelectValue={ isStart ->
                                    onExpandedChange(isStart)
                                } ,
                                isEvenPosition = isEven,


                                containerColor = MaterialTheme.colorScheme.background
                            )
                        }

                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = fieldWidth.dp),
                            colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)


                        ) {
                            // The end card makes the same call with endDateAndTime and the same
                            // shared isEven state.
                            DateAndTimeSelectionView(
                                meta.endDateAndTime,
                                fieldWidthDp = fieldWidth,
                                onSelectValue={ isStart ->
                                    onExpandedChange(isStart)
                                } ,
                                isEvenPosition = isEven,

                                containerColor = MaterialTheme.colorScheme.background
                            )
                        }
                    }

                } else {
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = fieldWidth.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                    ) {
                        // singleSelection = true draws one value. The flag it reports still goes
                        // straight to onExpandedChange.
                        DateAndTimeSelectionView(
                            meta.fieldValue,
                            fieldWidthDp = fieldWidth,
                            onSelectValue={ isStart ->
                                onExpandedChange(isStart)
                            } ,
                            isEvenPosition = isEven,
                            singleSelection = true,

                            containerColor = MaterialTheme.colorScheme.background
                        )
                    }
                }
            }
        } else if (meta is TextTypeFieldMeta) {
            // Text fields get no card here; the box itself is padded by fieldWidth.
            // getKeyboardTypeBasedOnValueType maps the field's input type to keyboard options, and
            // meta.length caps how many characters are accepted.
            ZFilterTextFieldUi(
                onSearch = remember(
                    onTextChange,
                    meta
                ) { { text -> onTextChange(meta, text) } },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = fieldWidth.dp),
                textValue = meta.fieldValue.textValue,
                valueEnable = meta.valueEnableState,
                comparator = meta.comparator.firstOrNull { it.isSelected }?.comparator
                    ?: Pair("", ""),
                inputType = getKeyboardTypeBasedOnValueType(meta.inputType), length = meta.length
            )
        } else if (meta is MultiTextTypeFieldMeta) {
            // Multi-line text sits in a 100.dp card. The text box is the only weighted child of
            // the card's column, so weight(0.8f) gives it all the height left in the card, while
            // the 80.dp passed below is its minimum height.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(100.dp)
                    .padding(horizontal = fieldWidth.dp),
                colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            ) {
                // The positional true turns on multi-line input, and 80.dp sets the field's
                // minimum height.
                ZFilterTextFieldUi(
                    modifier = Modifier
                        .weight(0.8f),
                    onSearch = remember(
                        onTextChange,
                        meta
                    ) { { text -> onTextChange(meta, text) } },
                    textValue = meta.fieldValue.textValue,
                    valueEnable = meta.valueEnableState,
                    comparator = meta.comparator.firstOrNull { it.isSelected }?.comparator
                        ?: Pair("", ""),
                    inputType = getKeyboardTypeBasedOnValueType(meta.inputType), length = meta.length,
                    true,
                    80.dp
                )
            }
        }



        // Trailing spacer after the expanded editor. Its weight modifier resolves through the
        // outer Column's scope, which stays an implicit receiver inside AnimatedContent.
        Spacer(Modifier.weight(0.1f))
    } else {
        // Collapsed list fields share one summary card. Tapping it opens the editor when nothing
        // is selected; otherwise it only shows a toast with the count of selected values.
        if (meta is AllowedValuesFieldType || meta is DynamicAllowedValueList || meta is DynamicPickList || meta is PickListField) {
            Card(
                onClick = remember(meta, expandedState, onOpen,context) {
                    {
                        // A null selection, such as unloaded dynamic values, counts as empty. The
                        // !! read throws if the state holds null, which ZIotFieldValueContent
                        // never seeds. onOpen runs only while the state reads false.
                        if (meta.getSelectedValue().isNullOrEmpty()) {
                            if(!expandedState.value!!)  onOpen()
                        } else {
                            // Each cast matches what getSelectedValue returns for that type, and
                            // only its size is read; for three selected values the toast reads "3
                            // values are selected". The trailing 0 can be reached only by a type
                            // outside the four checked above.
                            val  selectedCount=if(meta is AllowedValuesFieldType) (meta.getSelectedValue() as ArrayList<SelectableAllowedValue>).size else if(meta is DynamicAllowedValueList) (meta.getSelectedValue() as ArrayList<AllowedValue>).size  else if(meta is DynamicPickList) (meta.getSelectedValue() as ArrayList<AllowedValue>).size  else if(meta is PickListField) (meta.getSelectedValue() as ArrayList<SelectablePicker>).size else 0
                            (selectedCount.toString() + " values are selected").toast(context)
                        }

                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal =fieldWidth.dp),
                colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            ) {
                // The empty weighted column pushes the arrow button to the right edge of the card.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)

                ) {
                    // Empty body. Its 0.8 weight only reserves the space left of the button.
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                        modifier = Modifier.weight(0.8f)
                    ) {








                    }

                    // The arrow button checks in the opposite order from the card. It does nothing
                    // while the state reads true, even when values are selected, whereas the card
                    // above shows the count toast in that case.
                    IconButton(
                        onClick = remember(meta, expandedState, onOpen, context) {
                            {
                                if(!expandedState.value!!) {
                                    if (meta.getSelectedValue()
                                            .isNullOrEmpty()
                                    ) {
                                        onOpen()
                                    } else {
                                        if (context != null) {
                                            // Same per-type count and toast text as the card's
                                            // click.
                                            val selectedCount =
                                                if (meta is AllowedValuesFieldType) (meta.getSelectedValue() as ArrayList<SelectableAllowedValue>).size else if (meta is DynamicAllowedValueList) (meta.getSelectedValue() as ArrayList<AllowedValue>).size else if (meta is DynamicPickList) (meta.getSelectedValue() as ArrayList<AllowedValue>).size else if (meta is PickListField) (meta.getSelectedValue() as ArrayList<SelectablePicker>).size else 0
                                            (selectedCount.toString() + " values are selected").toast(
                                                context
                                            )
                                        }
                                    }
                                }
                            }
                        },
                        modifier = Modifier
                            .size(42.dp)
                    ) {


                            // Right arrow icon, 20.dp, inside the 42.dp button.
                            Icon(
                                imageVector =   Icons.Filled.KeyboardArrowRight,
                                contentDescription = "Select value",
                                modifier = Modifier.size(20.dp)
                            )


                    }
                }
            }
        } else if (meta is TimeZoneField.DateSelectionFieldMeta) {
            // The comparator key chooses between a range summary and a single-date summary, as in
            // the expanded branch.
            val comparison = meta.comparator.firstOrNull { it.isSelected }?.comparator?.second
            val isBetween = comparison == OperattorKey.betweenText
            AnimatedContent(
                targetState = isBetween
            ) { targetBetween ->
                if (targetBetween) {
                    // The start side opens through onOpen, which also runs expandValue. The end
                    // side calls onExpandedChange(false) directly, without running expandValue.
                    ZFilterDateRangeComposealbe(
                        onStartOpen = onOpen,
                        onEndOpen = { onExpandedChange(false) },
                        startField = meta.fieldValue.fieldValue,
                        endField = meta.endDate.fieldValue,
                        fieldWidthDp = fieldWidth.dp
                    )
                } else
                    ZFilterDateComposealbe(
                        onOpen = onOpen,
                        startField = meta.fieldValue.fieldValue,
                        fieldWidthDp = fieldWidth.dp
                    )
            }

        } else if (meta is TextTypeFieldMeta) {
            // Collapsed text fields keep the same text box as when expanded, now inside a bordered
            // card.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal =fieldWidth.dp),
                colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            ) {
                ZFilterTextFieldUi(
                    onSearch = remember(
                        onTextChange,
                        meta
                    ) { { text -> onTextChange(meta, text) } },
                    modifier = Modifier
                        .weight(0.8f),
                    textValue = meta.fieldValue.textValue,
                    valueEnable = meta.valueEnableState,
                    comparator = meta.comparator.firstOrNull { it.isSelected }?.comparator
                        ?: Pair("", ""),
                    inputType = getKeyboardTypeBasedOnValueType(meta.inputType), length = meta.length

                )
            }
            Spacer(Modifier.weight(0.1f))

        } else if (meta is TimeZoneField.TimeSelectionFieldMeta) {
            // The time summary mirrors the date one: a range shows start and end times, with the
            // same split between onOpen and onExpandedChange(false).
            val comparison = meta.comparator.firstOrNull { it.isSelected }?.comparator?.second
            val isBetween = comparison == OperattorKey.betweenText
            AnimatedContent(
                targetState = isBetween
            ) { targetBetween ->
                if (targetBetween) {
                    ZFilterTimeRangeComposealbe(
                        onStartOpen = onOpen,
                        onEndOpen = { onExpandedChange(false) },
                        startField = meta.fieldValue.fieldValue,
                        endField = meta.endTime.fieldValue,
                        fieldWidthDp = fieldWidth.dp
                    )
                } else
                    ZFilterTimeComposealbe(
                        onOpen = onOpen,
                        startField = meta.fieldValue.fieldValue,
                        fieldWidthDp = fieldWidth.dp
                    )
            }

        } else if (meta is TimeZoneField.DateAndTimeSelectionFieldMeta) {
            // The date-and-time summary uses the same split, with endDateAndTime as the end value.
            val comparison = meta.comparator.firstOrNull { it.isSelected }?.comparator?.second
            val isBetween = comparison == OperattorKey.betweenText
            AnimatedContent(
                targetState = isBetween
            ) { targetBetween ->
                if (targetBetween) {
                    ZFilterDateRangeAndTimeComposealbe(
                        onStartOpen = onOpen,
                        onEndOpen = { onExpandedChange(false) },
                        startField = meta.fieldValue.fieldValue,
                        endField = meta.endDateAndTime.fieldValue,
                        fieldWidthDp = fieldWidth.dp
                    )
                } else
                    ZFilterDateAndTimeComposealbe(
                        onOpen = onOpen,
                        startField = meta.fieldValue.fieldValue,
                        fieldWidthDp = fieldWidth.dp
                    )
            }

        } else if (meta is MultiTextTypeFieldMeta) {
            // In the collapsed state, multi-line text uses the same multi-line box and 80.dp
            // minimum as when expanded, but the card has no fixed 100.dp height.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal =fieldWidth.dp),
                colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            ) {
                ZFilterTextFieldUi(
                    modifier = Modifier
                        .weight(0.8f),
                    onSearch = remember(
                        onTextChange,
                        meta
                    ) { { text -> onTextChange(meta, text) } },
                    textValue = meta.fieldValue.textValue,
                    valueEnable = meta.valueEnableState,
                    comparator = meta.comparator.firstOrNull { it.isSelected }?.comparator
                        ?: Pair("", ""),
                    inputType = getKeyboardTypeBasedOnValueType(meta.inputType), length = meta.length,
                    true,
                    80.dp
                )
            }
        }
    }
    }
    }


}

// Draws the date field's value card, either as a start and end date pair or as one formatted value.
@OptIn(ExperimentalSharedTransitionApi::class, ExperimentalMaterial3Api::class)
@Composable
fun SharedTransitionScope.ZIotFieldValueWrapperView(
    modifier: Modifier = Modifier,
    meta: FieldMeta,
    updateValue: (MutableState<Boolean>) -> Unit = { },
    updateFieldValue: (String, String) -> Unit = { _, _ -> },
    ) {

        // Padding in dp for this overload's cards. It starts at 5, not the 8 used by the other
        // overloads.
        var widthSelected by rememberMutableIntState(initial= 5)
        // The cast throws ClassCastException for any field other than a DateSelectionFieldMeta.
        // The range layout is chosen when the start value's operation contains
        // language.dateBetweenIdentifier, ignoring case.
        val shouldShowStartAndEndDate = (meta as TimeZoneField.DateSelectionFieldMeta).fieldValue.operation.contains(language.dateBetweenIdentifier, true)

        // Crossfades between the range and single layouts. The lambda parameter shadows the outer
        // value, so each side draws its own target.
        AnimatedContent (shouldShowStartAndEndDate, transitionSpec = {
            fadeIn() togetherWith fadeOut()
        }, label = "" ,
            modifier = Modifier.recordFieldHeight().padding( 8.dp) , ) { shouldShowStartAndEndDate ->

            if(shouldShowStartAndEndDate){
                Column(  verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                    // Start card: the raw start value with an Add button.
                    Card(modifier  = Modifier.fillMaxWidth().padding( horizontal = widthSelected.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                        border =  BorderStroke( 1.dp, MaterialTheme.colorScheme.outline)) {
                        // Each card keeps its own saved flag and hands that MutableState to
                        // updateValue, so the caller can read or set it.
                        val lastIntervalSelected = rememberSaveable { mutableStateOf<Boolean>(true) }
                        Column(  verticalArrangement = Arrangement.spacedBy(4.dp)) {

                            Row(modifier = Modifier.padding(start = 12.dp),  horizontalArrangement = Arrangement.spacedBy(6.dp),verticalAlignment = Alignment.Companion.CenterVertically) {
                                Text(
                                    meta.fieldValue.fieldValue,
                                    modifier = Modifier.weight(0.8f),
                                    color = MaterialTheme.colorScheme.onSurface,
                                    style = MaterialTheme.typography.displayMedium
                                )
                                // The button passes this card's own flag, so the caller can tell
                                // which card was tapped by which state it receives.
                                IconButton(
                                    onClick = { updateValue(lastIntervalSelected) },
                                    modifier = Modifier.then(Modifier.size(40.dp)),
                                    content = { Icon(imageVector = Icons.Filled.Add, contentDescription = null) }
                                )

                            }}}
                    // End card: endDate's raw value with a DateRange button.
                    Card(modifier  = Modifier.fillMaxWidth().padding( horizontal = widthSelected.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                        border =  BorderStroke( 1.dp, MaterialTheme.colorScheme.outline)) {
                        val lastIntervalSelected = rememberSaveable { mutableStateOf<Boolean>(true) }
                        Column(  verticalArrangement = Arrangement.spacedBy(4.dp)) {

                            Row(modifier = Modifier.padding(start = 12.dp),  horizontalArrangement = Arrangement.spacedBy(6.dp),verticalAlignment = Alignment.Companion.CenterVertically) {
                                Text(
                                    meta.endDate.fieldValue,
                                    modifier = Modifier.weight(0.8f), color = MaterialTheme.colorScheme.onSurface,
                                    style = MaterialTheme.typography.displayMedium
                                )
                                // Same handler as the start card, but with the end card's own
                                // flag.
                                IconButton(
                                    onClick = { updateValue(lastIntervalSelected) },
                                    modifier = Modifier.then(Modifier.size(40.dp)),
                                    content = { Icon(imageVector = Icons.Filled.DateRange, contentDescription = null) }
                                )

                            }}}

                }
            }else{
                // Logs the raw start value at error level when the single layout composes.
                Log.e("dataTimeFieldValue","-- DateSelectionFieldMeta  " + meta.fieldValue.fieldValue)
                // The single layout shows formatedDisplayValue rather than the raw field value.
                Card(modifier  = Modifier.fillMaxWidth().padding( horizontal = widthSelected.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                    border =  BorderStroke( 1.dp, MaterialTheme.colorScheme.outline)) {
                    val lastIntervalSelected = rememberSaveable { mutableStateOf<Boolean>(true) }
                    Column(  verticalArrangement = Arrangement.spacedBy(4.dp)) {

                        Row(modifier = Modifier.padding(start = 12.dp),  horizontalArrangement = Arrangement.spacedBy(6.dp),verticalAlignment = Alignment.Companion.CenterVertically) {
                            Text(
                                meta.formatedDisplayValue,
                                modifier = Modifier.weight(0.8f), color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.displayMedium
                            )
                            IconButton(
                                onClick = { updateValue(lastIntervalSelected) },
                                modifier = Modifier.then(Modifier.size(40.dp)),
                                content = { Icon(imageVector = Icons.Filled.DateRange, contentDescription = null) }
                            )

                        }}}
            }
              }

        // Both sheets below show only while this flag is true, and every path shown here sets it
        // back to false.
        val opendatDateTime = remember {  mutableStateOf(false) }

        // This sheet closes without using the picked date.
        if(opendatDateTime.value) {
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
        // Gated by the same flag as the sheet above, so the two open and close together. This one
        // also passes the picked date to updateFieldValue together with the start value's
        // fieldName.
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

// Top-level helpers for the field value wrapper view: small state readers and writers
// and the callbacks that forward selection and search events from field metadata.

private fun readFirstFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * A plain write to the MutableState. Under the default structural equality policy of
 * mutableStateOf, writing an equal value does not trigger recomposition.
 */
private fun writeFirstFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Sets the flag to true before calling back, so anything reading the state during the callback
 * already sees true.
 */
private fun firstFlagSelectedTrue(
    callback: (Boolean) -> Unit,
    selectedState: MutableState<Boolean>
): Unit {
    writeFirstFlag(selectedState, true)
    callback(true)
}

private fun readSecondFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeSecondFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Also sets its flag to true, then reports false to the callback. Only the reported value differs
 * from firstFlagSelectedTrue.
 */
private fun secondFlagSelectedFalse(
    callback: (Boolean) -> Unit,
    selectedState: MutableState<Boolean>
): Unit {
    writeSecondFlag(selectedState, true)
    callback(false)
}

private fun readThirdFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeThirdFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Same steps as firstFlagSelectedTrue, applied to the third flag.
 */
private fun thirdFlagSelectedTrue(
    callback: (Boolean) -> Unit,
    selectedState: MutableState<Boolean>
): Unit {
    writeThirdFlag(selectedState, true)
    callback(true)
}

/**
 * ZIotFieldValueContent routes every field that is not a DynamicPickList here, and onPickerSelect
 * is invoked only from the two dynamic picker branches, so the field is a DynamicAllowedValueList.
 * Any other type would throw ClassCastException.
 */
private fun onAllowedValueSelected(
    callback: (String, Boolean, SelectableAllowedValue) -> Unit,
    field: FieldMeta,
    checked: Boolean,
    value: SelectableAllowedValue
): Unit = callback((field as DynamicAllowedValueList).id, checked, value)

/**
 * Same cast, forwarding the field id, search text and flag to the search callback.
 */
private fun onAllowedValueSearch(
    callback: (String, String, Boolean) -> Unit,
    field: FieldMeta,
    searchText: String,
    loadMore: Boolean
): Unit = callback((field as DynamicAllowedValueList).id, searchText, loadMore)

/**
 * Reached only for DynamicPickList fields. It passes the list's id, so the host knows which list's
 * selection changed.
 */
private fun onPickListValueSelected(
    callback: (String, Boolean, SelectableAllowedValue) -> Unit,
    field: FieldMeta,
    checked: Boolean,
    value: SelectableAllowedValue
): Unit = callback((field as DynamicPickList).id, checked, value)

/**
 * Same forwarding as onAllowedValueSearch, but the cast requires a DynamicPickList.
 */
private fun onPickListSearch(
    callback: (String, String, Boolean) -> Unit,
    field: FieldMeta,
    searchText: String,
    loadMore: Boolean
): Unit = callback((field as DynamicPickList).id, searchText, loadMore)

/**
 * The cast requires a PickListField and throws for any other type.
 */
private fun onPickFieldSearch(
    callback: (String, String, Boolean) -> Unit,
    field: FieldMeta,
    searchText: String,
    loadMore: Boolean
): Unit = callback((field as PickListField).id, searchText, loadMore)

/**
 * onTextChange is invoked only from the TextTypeFieldMeta and MultiTextTypeFieldMeta branches, and
 * multi-line fields are sent to onMultiTextValueChange, so the fields that reach this cast are
 * text fields.
 */
private fun onTextValueChanged(
    callback: (String, String) -> Unit,
    field: FieldMeta,
    value: String
): Unit = callback((field as TextTypeFieldMeta).id, value)

private fun readExpanded(state: MutableState<Boolean>): Boolean = state.value
private fun writeExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Date-and-time field content: start and end cards when editable, a single formatted card otherwise.
@Composable
private fun DateAndTimeFieldContent(
    meta: FieldMeta,
    horizontalPaddingState: MutableIntState,
    isCalenderOpenState: MutableState<Boolean>,
    onValueChange: (Boolean) -> Unit,
    animatedContentScope: AnimatedContentScope,
    editable: Boolean
) {
    // editable shows two cards with the start and end values, each button asking for its own end.
    // Otherwise one card shows the formatted display value.
    if (editable) {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Card(
                modifier = Modifier.fillMaxWidth()
                    .padding(horizontal = readPadding(horizontalPaddingState).dp),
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
                    // type here. The same cast is repeated in the second card.
                    Text(
                        modifier = Modifier.weight(0.8f),
                        text = (meta as TimeZoneField.DateAndTimeSelectionFieldMeta).fieldValue.fieldValue,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.displayMedium
                    )
                    // The remembered click opens the calendar state and reports true for the start
                    // value. It is keyed on the state and the callback, so a new callback replaces
                    // the lambda.
                    IconButton(
                        onClick = remember(
                            isCalenderOpenState,
                            onValueChange
                        ) { { onStartFieldClick(onValueChange, isCalenderOpenState) } },
                        content = calendarIconLambda1,
                        modifier = Modifier.size(40.dp)
                    )
                }
            }
            Card(
                modifier = Modifier.fillMaxWidth()
                    .padding(horizontal = readPadding(horizontalPaddingState).dp),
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
                    // The end card's button reports false through onEndFieldClick.
                    IconButton(
                        onClick = remember(
                            isCalenderOpenState,
                            onValueChange
                        ) { { onEndFieldClick(onValueChange, isCalenderOpenState) } },
                        content = calendarIconLambda2,
                        modifier = Modifier.size(40.dp)
                    )
                }
            }
        }
    } else {
        // This cast also throws for any other field type. The log records the raw start string at
        // error level.
        Log.e(
            "dataTimeFieldValue",
            "-- DateAndTimeSelectionFieldMeta  " + (meta as TimeZoneField.DateAndTimeSelectionFieldMeta).fieldValue.fieldValue
        )
        Card(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = readPadding(horizontalPaddingState).dp),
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
                    text = meta.formatedDisplayValue,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.displayMedium
                )
                // The formatted card's button reports true, as the start card's does.
                IconButton(
                    onClick = remember(
                        isCalenderOpenState,
                        onValueChange
                    ) { { onFormattedFieldClick(onValueChange, isCalenderOpenState) } },
                    content = calendarIconLambda3,
                    modifier = Modifier.size(40.dp)
                )
            }
        }
    }
}

/**
 * Writes the open state before the callback, so code reading it inside onValueChange already sees
 * the calendar as open.
 */
private fun onStartFieldClick(
    onValueChange: (Boolean) -> Unit,
    isCalenderOpenState: MutableState<Boolean>
) {
    writeExpanded(isCalenderOpenState, true)
    onValueChange(true)
}

/**
 * Same order as onStartFieldClick, but reports false for the end value.
 */
private fun onEndFieldClick(
    onValueChange: (Boolean) -> Unit,
    isCalenderOpenState: MutableState<Boolean>
) {
    writeExpanded(isCalenderOpenState, true)
    onValueChange(false)
}

/**
 * Same steps as onStartFieldClick: it opens the state and reports true.
 */
private fun onFormattedFieldClick(
    onValueChange: (Boolean) -> Unit,
    isCalenderOpenState: MutableState<Boolean>
) {
    writeExpanded(isCalenderOpenState, true)
    onValueChange(true)
}

// ---------------------------------------------------------
// MultiTextTypeFieldMeta
// ---------------------------------------------------------
private fun onMultiTextValueChange(
    onValueChange: (String, String) -> Unit,
    meta: FieldMeta,
    text: String
) {
    // Throws ClassCastException for any other type. ZIotFieldValueContent calls it only for
    // MultiTextTypeFieldMeta.
    onValueChange((meta as MultiTextTypeFieldMeta).id, text)
}

// Helper function for DynamicPickList/DynamicAllowedValueList click
private fun onDynamicFieldClick(
    meta: FieldMeta,
    connectionState: State<ConnectionStates>,
    onClick: () -> Unit,
    context: Context
) {
    // Reads connectionState.value when the click happens, so the current connection decides. For a
    // DynamicPickList or DynamicAllowedValueList, any state other than Available shows a short "No
    // Internet Connection" toast and skips onClick. Other field types always run onClick.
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

/**
 * Same body and outcomes as onDynamicFieldClick.
 */
private fun onDynamicFieldClickAlt(
    meta: FieldMeta,
    connectionState: State<ConnectionStates>,
    onClick: () -> Unit,
    context: Context
) {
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

// Animated content of the field value wrapper: two stacked cards when expanded,
// a single card otherwise. The horizontal padding comes from the shared padding state.
@Composable
fun AnimatedContentScope.animatedFieldContent(
    onTap: () -> Unit,
    onToggle: (Boolean) -> Unit,
    state: MutableIntState,
    expanded: Boolean,
) {
    // When expanded, two cards: both card bodies and the first button report true, and the second
    // button reports false. When collapsed, one card reports true on any tap. onTap always runs
    // before onToggle.
    when (expanded) {
        true -> {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Card(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = readPadding(state).dp),
                    colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                    border = BorderStroke(width = 1.dp, color = MaterialTheme.colorScheme.outline),
                    onClick = {
                        onTap()
                        onToggle(true)
                    },
                ) {
                    Row(
                        modifier = Modifier,
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Empty weighted column that keeps the button at the row's end.
                        Column(
                            modifier = Modifier.weight(0.8f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                        }
                        // A tap on the button is consumed by the IconButton, so only its own
                        // onClick runs, not the card's.
                        IconButton(
                            modifier = Modifier.size(40.dp),
                            onClick = {
                                onTap()
                                onToggle(true)
                            },
                        ) {
                            Icon(
                                imageVector = Icons.Default.KeyboardArrowDown,
                                contentDescription = "Expand menu",
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
                Card(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = readPadding(state).dp),
                    colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                    border = BorderStroke(width = 1.dp, color = MaterialTheme.colorScheme.outline),
                    onClick = {
                        onTap()
                        onToggle(true)
                    },
                ) {
                    Row(
                        modifier = Modifier,
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Column(
                            modifier = Modifier.weight(0.8f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                        }
                        // The second card's button is the only control in this composable that
                        // reports false.
                        IconButton(
                            modifier = Modifier.size(40.dp),
                            onClick = {
                                onTap()
                                onToggle(false)
                            },
                        ) {
                            Icon(
                                imageVector = Icons.Default.KeyboardArrowUp,
                                contentDescription = "Collapse menu",
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        }
        false -> {
            // Collapsed: a single card whose body and down-arrow button both report true.
            Card(
                modifier = Modifier.fillMaxWidth().padding(horizontal = readPadding(state).dp),
                colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                border = BorderStroke(width = 1.dp, color = MaterialTheme.colorScheme.outline),
                onClick = {
                    onTap()
                    onToggle(true)
                },
            ) {
                Row(
                    modifier = Modifier,
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Column(
                        modifier = Modifier.weight(0.8f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                    }
                    IconButton(
                        modifier = Modifier.size(40.dp),
                        onClick = {
                            onTap()
                            onToggle(true)
                        },
                    ) {
                        Icon(
                            imageVector = Icons.Default.KeyboardArrowDown,
                            contentDescription = "Expand menu",
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Casts to TextTypeFieldMeta, throwing for any other type, and forwards the field's id with the
 * value.
 */
private fun forwardTextValue(
    onValue: (String, String) -> Unit,
    meta: FieldMeta,
    value: String,
) {
    onValue((meta as TextTypeFieldMeta).id, value)
}

@Composable
private fun SecondAddFieldCard(
    onClick: () -> Unit,
    onToggle: (Boolean) -> Unit,
    paddingDp: Int,
) {
    // The card body and the icon button run the same two steps, onClick then onToggle(true), so a
    // tap anywhere on the card has the same effect.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 0.dp, horizontal = paddingDp.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        colors = CardDefaults.cardColors(Color.Transparent),
        onClick = {
            onClick()
            onToggle(true)
        }
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Column(
                modifier = Modifier.weight(0.8f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {

            }

            IconButton(
                onClick = {
                    onClick()
                    onToggle(true)
                },
                modifier = Modifier.size(40.dp),
            ) {
                Icon(
                    imageVector = Icons.Default.AddCircle,
                    contentDescription = "Add field",
                )
            }
        }
    }
}

/**
 * This has the same layout and click behaviour as SecondAddFieldCard.
 */
@Composable
private fun FirstAddFieldCard(
    onClick: () -> Unit,
    onToggle: (Boolean) -> Unit,
    paddingDp: Int,
) {
    // paddingDp is applied as horizontal dp on both sides; for example, 8 gives 8.dp.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 0.dp, horizontal = paddingDp.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        colors = CardDefaults.cardColors(Color.Transparent),
        onClick = { 
            onClick()
            onToggle(true)
        }
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Column(
                modifier = Modifier.weight(0.8f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {

            }

            IconButton(
                onClick = {
                    onClick()
                    onToggle(true)
                },
                modifier = Modifier.size(40.dp),
            ) {
                Icon(
                    imageVector = Icons.Default.AddCircle,
                    contentDescription = "Add field",
                )
            }
        }
    }
}

// Animated content: two stacked cards when the target state is true, one card otherwise.
@Composable
private fun AddFieldCards(
    onClick: () -> Unit,
    onToggle: (Boolean) -> Unit,
    state: MutableIntState,
    animatedContentScope: AnimatedContentScope,
    targetState: Boolean
) {
    // Both cards read the padding from the shared state at composition, so writing a new value to
    // it re-pads them.
    with(animatedContentScope) {
        when (targetState) {

            // true stacks the first and second cards 4.dp apart; false shows only the first card.
            true -> {

                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    FirstAddFieldCard(
                        paddingDp = readPadding(state),
                        onClick = onClick,
                        onToggle = onToggle,
                    )

                    SecondAddFieldCard(
                        paddingDp = readPadding(state),
                        onClick = onClick,
                        onToggle = onToggle,
                    )
                }
            }

            false -> {
                FirstAddFieldCard(
                    paddingDp = readPadding(state),
                    onClick = onClick,
                    onToggle = onToggle,
                )
            }
        }

    }
}

// Animated content body of the wrapper view: a stacked pair of cards when expanded,
// a single card otherwise, each with a row of controls.
@Composable
private fun AnimatedContentScope.ZIotFieldValueWrapperViewContent(
    onAction: () -> Unit,
    onChecked: (Boolean) -> Unit,
    paddingState: MutableIntState,
    expanded: Boolean
) {
    // Expanded: the first card's button shows an up arrow and reports true, and the second card's
    // shows a down arrow and reports false; both card bodies report true. Collapsed: one card with
    // a down arrow that reports true. onAction runs before onChecked each time.
    when {
        expanded -> {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Card(
                    onClick = { onAction(); onChecked(true) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = paddingState.intValue.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = Color.Transparent
                    ),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(
                            modifier = Modifier.weight(0.8f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                        }
                        IconButton(
                            onClick = { onAction(); onChecked(true) },
                            modifier = Modifier
                                .size(40.dp),
                            content = {
                                Icon(
                                    imageVector = Filled.KeyboardArrowUp,
                                    contentDescription = "Up"
                                )
                            }
                        )
                    }
                }
                Card(
                    onClick = { onAction(); onChecked(true) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = paddingState.intValue.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = Color.Transparent
                    ),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(
                            modifier = Modifier.weight(0.8f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                        }
                        IconButton(
                            onClick = { onAction(); onChecked(false) },
                            modifier = Modifier
                                .size(40.dp),
                            content = {
                                Icon(
                                    imageVector = Filled.KeyboardArrowDown,
                                    contentDescription = "Down"
                                )
                            }
                        )
                    }
                }
            }
        }

        else -> {
            // The collapsed card's body and button both run onAction and then report true.
            Card(
                onClick = { onAction(); onChecked(true) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = paddingState.intValue.dp),
                colors = CardDefaults.cardColors(
                    containerColor = Color.Transparent
                ),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(
                        modifier = Modifier.weight(0.8f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                    }
                    IconButton(
                        onClick = { onAction(); onChecked(true) },
                        modifier = Modifier
                            .size(40.dp),
                        content = {
                            Icon(
                                imageVector = Filled.KeyboardArrowDown,
                                contentDescription = "Down"
                            )
                        }
                    )
                }
            }
        }
    }
}

/**
 * The callback takes Any, so the id and value pass through without type checks. The cast throws
 * for fields that are not multi-line text.
 */
private fun multiTextValueChanged(
    onValueChange: (Any, Any?) -> Unit,
    filterFieldMeta: FieldMeta,
    value: String
) {
    onValueChange((filterFieldMeta as MultiTextTypeFieldMeta).id, value)

}

/**
 * Every option sets ImeAction.Done; only the keyboard type follows inputType, so DECIMAL gives
 * KeyboardType.Decimal. As a when expression over the enum it covers every case, so adding a new
 * input type fails to compile until it gets a branch here.
 */
fun getKeyboardTypeBasedOnValueType(inputType: ZIotTextFieldKeyboardOptionType): KeyboardOptions {
    return when (inputType) {
        ZIotTextFieldKeyboardOptionType.NUMBER -> KeyboardOptions(
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Done
        )

        ZIotTextFieldKeyboardOptionType.DECIMAL -> KeyboardOptions(
            keyboardType = KeyboardType.Decimal,
            imeAction = ImeAction.Done
        )

        ZIotTextFieldKeyboardOptionType.TEXT -> KeyboardOptions(
            keyboardType = KeyboardType.Text,
            imeAction = ImeAction.Done
        )

        ZIotTextFieldKeyboardOptionType.EMAIL -> KeyboardOptions(
            keyboardType = KeyboardType.Email,
            imeAction = ImeAction.Done
        )

        ZIotTextFieldKeyboardOptionType.PASSWORD -> KeyboardOptions(
            keyboardType = KeyboardType.Password,
            imeAction = ImeAction.Done
        )
    }
}
