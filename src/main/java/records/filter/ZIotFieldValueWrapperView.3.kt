package records.filter

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.zoho.iot.R
import com.zoho.iot.composeui.commonui.ErrorTextComposable
import com.zoho.iot.composeui.commonui.LoaderComposable
import com.zoho.iot.models.commonModel.SelectablePicker
import com.zoho.iot.models.records.AllowedValue
import com.zoho.iot.models.records.AllowedValuesFieldType
import com.zoho.iot.models.records.DynamicAllowedValueList
import com.zoho.iot.models.records.DynamicPickList
import com.zoho.iot.models.records.FieldMeta
import com.zoho.iot.models.records.FieldValueResponseState
import com.zoho.iot.models.records.ListFieldValueState
import com.zoho.iot.models.records.MultiTextTypeFieldMeta
import com.zoho.iot.models.records.PickListField
import com.zoho.iot.models.records.SelectableAllowedValue
import com.zoho.iot.models.records.TextTypeFieldMeta
import com.zoho.iot.models.records.TimeZoneField
import com.zoho.iot.utils.Log
import com.zoho.iot.utils.OperattorKey

import records.filter.pickers.ZFilterAllowedValuePickerView
import records.filter.pickers.ZFilterDynamicPickerView
import records.filter.pickers.ZFilterPickListPickerView
import records.filter.pickers.ZIotSinglePickerView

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
    // The context is used for the count toast and as a remember key of the click handlers.
    val context = LocalContext.current
    // fieldWidth is an Int applied as dp on both sides. For example, 16 gives 16.dp left and
    // right, so a card is the parent width minus 32.dp.
    val fieldWidth by fieldWidthState
    // This is the same state object the caller passed in. The click handlers read .value at tap
    // time, so they see the current flag even though their lambdas are remembered.
    val expandedState: State<Boolean?> = isExpandedState
    Column {
    // This swaps between the full editor and the collapsed summary with an animation. A meta
    // matching none of the type checks in a branch draws nothing there.
    AnimatedContent(targetState = isValueExpanded) { expanded ->
    if (expanded) {

        // The type checks run in this order and the first match wins.
        if (meta is AllowedValuesFieldType) {
            // Single-select fields get the one-choice picker. All others get the multi-select
            // picker with search.
            if (meta.isSingleSelect()) {
                Card(
                    modifier = Modifier.fillMaxWidth()
                        .padding(horizontal =fieldWidth.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                ) {
                    // The arguments after onValueSelected are positional, so their order must
                    // match the parameters of ZIotSinglePickerView. When no comparator is
                    // selected, the picker gets a pair of two empty strings.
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
                    // Each remember keeps one wrapper lambda while its keys are unchanged, so the
                    // picker receives the same callback instance across recompositions. Keys
                    // include meta wherever the lambda reads meta.id, so a new meta instance
                    // yields a lambda bound to it, not to the old one.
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
                        // This call runs during composition, not inside an effect, so it fires on
                        // every recomposition while fieldValue is in none of the four listed
                        // states, Idle included. The caller has to move fieldValue to Loading or
                        // another listed state in response, or the request is sent again on each
                        // recomposition.
                        onDynamicLoad(meta.id,meta.url)
                    }
                }

                // This logs the load state on every composition of this branch.
                Log.e("dataTimeFieldValue","-- DynamicAllowedValueList  ${meta.fieldValue}")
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
                        // The cast repeats the when's own check, so it cannot fail inside this
                        // branch.
                        val error=(meta.fieldValue as FieldValueResponseState.Error)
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

                            LoaderComposable()

                        }

                    }
                    is FieldValueResponseState.Data->{

                        // The generic argument of the cast is erased, so at runtime only the Data
                        // class is checked, not the list type inside it. Search results that are
                        // not Data yet fall back to an empty AllowedValueList, so the picker gets
                        // an empty search list instead of null.
                        ZFilterDynamicPickerView(
                            onToggle = remember(onToggle) { { onToggle() } },
                            parentID = meta.id,
                            moduleName = meta.moduleApiName,
                            onSelectValue = remember(
                                onPickerSelect,
                                meta
                            ) { { isSelected, selectedValue -> onPickerSelect(meta, isSelected, selectedValue) } } ,
                            onSearch =  remember(
                                onSearch,
                                meta
                            ) { { query, isSearchOn -> onSearch(meta.id, query, isSearchOn) } },
                            updatedSearchList = (meta.fieldValue as FieldValueResponseState.Data<ListFieldValueState>).value,
                            selectedValues = meta.selectedValue,
                            searchingValues = (meta.searchingValues as? FieldValueResponseState.Data<ListFieldValueState.AllowedValueList>)?.value
                                ?: ListFieldValueState.AllowedValueList(allowedValues = arrayListOf()),
                            isValueSearchOn = meta.isValueSearchOn,
                            valueEnable = meta.valueEnableState,
                            comparator = meta.comparator.firstOrNull { it.isSelected }?.comparator
                                ?: Pair("", ""),

                            isValueExpanded = meta.isValueExpanded

                        )
                    }
                    // Idle draws nothing, which leaves an empty bordered card until fieldValue
                    // changes state.
                    FieldValueResponseState.Idle->{}
                }



            }

        }
        else if (meta is DynamicPickList) {



           // This branch never calls onDynamicLoad and draws no bordered card, so its fieldValue
           // has to be filled from elsewhere. While the state is Idle, nothing is drawn.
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
                    // This shows a fixed message with code 0. The fields carried by the Error
                    // state are not read in this branch.
                    val message="Something went wrong"
                    val code=0
                    ErrorTextComposable(code, message, false, onRetry = {
                    })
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

                        LoaderComposable()

                    }

                }
                is FieldValueResponseState.Data->{
                    ZFilterDynamicPickerView(
                        onToggle = remember(onToggle) { { onToggle() } },
                        parentID = meta.id,
                        moduleName = meta.moduleApiName,
                        onSelectValue = remember(
                            onPickerSelect,
                            meta
                        ) { { isSelected, selectedValue -> onPickerSelect(meta, isSelected, selectedValue) } } ,
                        onSearch =  remember(
                            onSearch,
                            meta
                        ) { { query, isSearchOn -> onSearch(meta.id, query, isSearchOn) } },
                        updatedSearchList = (meta.fieldValue as FieldValueResponseState.Data<ListFieldValueState>).value,
                        selectedValues = meta.selectedValue,
                        searchingValues = (meta.searchingValues as? FieldValueResponseState.Data<ListFieldValueState.AllowedValueList>)?.value
                            ?: ListFieldValueState.AllowedValueList(allowedValues = arrayListOf()),
                        isValueSearchOn = meta.isValueSearchOn,
                        valueEnable = meta.valueEnableState,
                        comparator = meta.comparator.firstOrNull { it.isSelected }?.comparator
                            ?: Pair("", ""),

                        isValueExpanded = meta.isValueExpanded

                    )
                }
                FieldValueResponseState.Idle->{}
            }
        } else if (meta is PickListField) {
            Card(
                modifier = Modifier.fillMaxWidth()
                    .padding(horizontal =fieldWidth.dp),
                colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            ) {
                // The picks list and false are passed by position. onToggle is wired to both
                // onToggle and onToggleAgain.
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
            // Only the second element of the first selected comparator is compared. With no
            // comparator selected it is null, which never equals betweenText, so the single-value
            // card is shown.
            val comparison =
                meta.comparator.firstOrNull { it.isSelected }?.comparator?.second
            val isBetween =
                (comparison == OperattorKey.betweenText)
            // Switching the comparator to or from between animates between one card and a
            // start/end pair.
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

                                // true is sent for the start value. The end-time button sends
                                // false, and the collapsed range views send false from their end
                                // handler too, so the caller tells the two bounds apart by this
                                // flag.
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
                                Text(
                                    text = meta.endTime.fieldValue,
                                    modifier = Modifier.weight(0.8f),
                                    color = MaterialTheme.colorScheme.onSurface,
                                    style = MaterialTheme.typography.displayMedium
                                )

                                // false is sent for the end value, matching the end handlers of
                                // the collapsed range views.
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
            // This logs the start value on every composition of this branch.
            Log.e("dataTimeFieldValue","-- DateSelectionFieldMeta  ${meta.fieldValue.fieldValue}")

            androidx.compose.animation.AnimatedContent(
                targetState = isBetween
            ) { targetBetween -> // use targetBetween instead of isBetween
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



                            // One onExpandedChange serves as the callback for both the start and
                            // the end value.
                            DateSelectionComposealbe(
                                startField = meta.fieldValue,
                                startFieldValueState = onExpandedChange,
                                endField = meta.endTime,
                                endFieldValueState = onExpandedChange,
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
                        // endTime is still passed.
                        DateSelectionComposealbe(
                            startField = meta.fieldValue,
                            startFieldValueState = onExpandedChange,
                            endField = meta.endTime,
                            singleField = true,
                            endFieldValueState = onExpandedChange,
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
            // This is held outside the between/single AnimatedContent, so the same flag survives
            // switching the comparator. rememberSaveable keeps it across configuration changes.
            // Both range views share this one state object.
            val isEven = rememberSaveable { mutableStateOf<Boolean>(true) }
            val comparison =
                meta.comparator.firstOrNull { it.isSelected }?.comparator?.second
            val isBetween =
                (comparison == OperattorKey.betweenText)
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
                            // The child's Boolean is forwarded unchanged, so here the start/end
                            // flag comes from the child, not from a fixed true or false as with
                            // the time buttons.
                            DateAndTimeSelectionView(
                                meta.fieldValue,
                                fieldWidthDp = fieldWidth,
                                onSelectValue={ it->
                                    onExpandedChange(it)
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
                            DateAndTimeSelectionView(
                                meta.endTime,
                                fieldWidthDp = fieldWidth,
                                onSelectValue={ it->
                                    onExpandedChange(it)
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
                        DateAndTimeSelectionView(
                            meta.fieldValue,
                            fieldWidthDp = fieldWidth,
                            onSelectValue={ it->
                                onExpandedChange(it)
                            } ,
                            isEvenPosition = isEven,
                            singleSelection = true,

                            containerColor = MaterialTheme.colorScheme.background
                        )
                    }
                }
            }
        } else if (meta is TextTypeFieldMeta) {
            // In the expanded state the single-line text field has no surrounding card. The
            // collapsed state wraps the same field in one.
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
            // The card height is fixed at 100.dp, and the field inside gets 80.dp as its last
            // positional argument, together with true.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(100.dp)
                    .padding(horizontal = fieldWidth.dp),
                colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            ) {
                // Card content is a ColumnScope, which is what makes weight available on this
                // modifier.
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



        Spacer(Modifier.weight(0.1f))
    } else {
        // The four list-backed field types share this one collapsed card. Its click reports a
        // count instead of opening when a selection exists.
        if (meta is AllowedValuesFieldType || meta is DynamicAllowedValueList || meta is DynamicPickList || meta is PickListField) {
            Card(
                onClick = remember(meta, expandedState, onOpen,context) {
                    {
                        // The card checks the selection before the expanded flag, so with values
                        // selected a tap always reports the count, even while expanded. The arrow
                        // button below checks the flag first and does nothing at all while
                        // expanded.
                        if (meta.getSelectedValue().isNullOrEmpty()) {
                            // The !! throws if the shared expanded flag is still null when the
                            // card is tapped, so it must be set to true or false before this card
                            // can be clicked. With nothing selected, the picker opens only while
                            // the flag is false.
                            if(!expandedState.value!!)  onOpen()
                        } else {
                            // Each cast assumes getSelectedValue returns an ArrayList of the
                            // element type listed for that meta, and any other list class throws
                            // ClassCastException. The trailing 0 is never reached, because the
                            // enclosing check admits only these four types.
                            val  selectedValues=if(meta is AllowedValuesFieldType) (meta.getSelectedValue() as ArrayList<SelectableAllowedValue>).size else if(meta is DynamicAllowedValueList) (meta.getSelectedValue() as ArrayList<AllowedValue>).size  else if(meta is DynamicPickList) (meta.getSelectedValue() as ArrayList<AllowedValue>).size  else if(meta is PickListField) (meta.getSelectedValue() as ArrayList<SelectablePicker>).size else 0
                            selectedValues.toString() + " values are selected".toast(context)
                        }

                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal =fieldWidth.dp),
                colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)

                ) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                        modifier = Modifier.weight(0.8f)
                    ) {








                    }

                    IconButton(
                        onClick = remember(meta, expandedState, onOpen, context) {
                            {
                                // The !! here has the same precondition as the card: the flag must
                                // be non-null before the arrow is tapped.
                                if(!expandedState.value!!) {
                                    if (meta.getSelectedValue()
                                            .isNullOrEmpty()
                                    ) {
                                        onOpen()
                                    } else {
                                        if (context != null) {
                                            val selectedValues =
                                                if (meta is AllowedValuesFieldType) (meta.getSelectedValue() as ArrayList<SelectableAllowedValue>).size else if (meta is DynamicAllowedValueList) (meta.getSelectedValue() as ArrayList<AllowedValue>).size else if (meta is DynamicPickList) (meta.getSelectedValue() as ArrayList<AllowedValue>).size else if (meta is PickListField) (meta.getSelectedValue() as ArrayList<SelectablePicker>).size else 0
                                            selectedValues.toString() + " values are selected".toast(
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


                            Icon(
                                imageVector =   Icons.Filled.KeyboardArrowRight,
                                contentDescription = "Select value",
                                modifier = Modifier.size(20.dp)
                            )


                    }
                }
            }
        } else if (meta is TimeZoneField.DateSelectionFieldMeta) {
            // This uses the same between test as the expanded branch, so the summary and the
            // editor show one or two values for the same comparator.
            val comparison = meta.comparator.firstOrNull { it.isSelected }?.comparator?.second
            val isBetween = comparison == OperattorKey.betweenText
            AnimatedContent(
                targetState = isBetween
            ) { targetBetween ->
                if (targetBetween) {
                    // The start handler goes through onOpen while the end handler sends false
                    // through onExpandedChange. This is the same false the expanded end buttons
                    // send.
                    ZFilterDateRangeComposealbe(
                        onStartO = onOpen,
                        onEndO = { onExpandedChange(false) },
                        startField = meta.fieldValue.fieldValue,
                        endField = meta.endTime.fieldValue,
                        fieldWidthDp = fieldWidth.dp
                    )
                } else
                    ZFilterDateComposealbe(
                        onO = onOpen,
                        startField = meta.fieldValue.fieldValue,
                        fieldWidthDp = fieldWidth.dp
                    )
            }

        } else if (meta is TextTypeFieldMeta) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal =fieldWidth.dp),
                colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            ) {
                // This is the same text field as in the expanded state, so typing here reports
                // through onTextChange without expanding first.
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
            // This uses the same between test as the expanded time editor, so the summary shows
            // two values exactly when the editor shows two cards.
            val comparison = meta.comparator.firstOrNull { it.isSelected }?.comparator?.second
            val isBetween = comparison == OperattorKey.betweenText
            AnimatedContent(
                targetState = isBetween
            ) { targetBetween ->
                if (targetBetween) {
                    ZFilterTimeRangeComposealbe(
                        onStartO = onOpen,
                        onEndO = { onExpandedChange(false) },
                        startField = meta.fieldValue.fieldValue,
                        endField = meta.endTime.fieldValue,
                        fieldWidthDp = fieldWidth.dp
                    )
                } else
                    ZFilterTimeComposealbe(
                        onO = onOpen,
                        startField = meta.fieldValue.fieldValue,
                        fieldWidthDp = fieldWidth.dp
                    )
            }

        } else if (meta is TimeZoneField.DateAndTimeSelectionFieldMeta) {
            // Range and single summaries differ only in the end value and in the end handler,
            // which sends false.
            val comparison = meta.comparator.firstOrNull { it.isSelected }?.comparator?.second
            val isBetween = comparison == OperattorKey.betweenText
            AnimatedContent(
                targetState = isBetween
            ) { targetBetween ->
                if (targetBetween) {
                    ZFilterDateRangeAndTimeComposealbe(
                        onStartO = onOpen,
                        onEndO = { onExpandedChange(false) },
                        startField = meta.fieldValue.fieldValue,
                        endField = meta.endTime.fieldValue,
                        fieldWidthDp = fieldWidth.dp
                    )
                } else
                    ZFilterDateAndTimeComposealbe(
                        onO = onOpen,
                        startField = meta.fieldValue.fieldValue,
                        fieldWidthDp = fieldWidth.dp
                    )
            }

        } else if (meta is MultiTextTypeFieldMeta) {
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
