/*
 * Hosts the app's only activity and its navigation graph: a home screen lists one button per
 * destination, and each destination composes one feature screen with sample data. IotNavHost
 * publishes its controller through IotNavControllerHolder while it is composed, and builds a
 * single FilterStateManager that survives navigation. Every sigma screen gets a view model backed
 * by ApiRepository and scoped to its own back-stack entry. CustomModuleRows wires the
 * custom-module row composables to local state, so pick-list, multi-select and lookup behaviour
 * can be tried together.
 */
package com.zoho.iot.main

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import com.zoho.iot.custommodule.customCompose.DropDownItemContent
import com.zoho.iot.custommodule.customCompose.LookUpItemContent
import com.zoho.iot.custommodule.customCompose.MultiSelectItemContent
import com.zoho.iot.custommodule.customCompose.checkLookupSearch
import com.zoho.iot.custommodule.custommodulemodel.LookUpCustom
import com.zoho.iot.custommodule.custommodulemodel.LookUpDataList
import com.zoho.iot.custommodule.custommodulemodel.LookUpObject
import com.zoho.iot.custommodule.custommodulemodel.LookUpSearchData
import com.zoho.iot.custommodule.custommodulemodel.PickListInsideData
import com.zoho.iot.dashboard_mvi.SigmaWebViewContent
import com.zoho.iot.dashboard_mvi.SigmaWidgetDataClass
import com.zoho.iot.dashboard_mvi.SigmaWidgetUi
import com.zoho.iot.deviceList.views.ui.theme.IOTTheme
import com.zoho.iot.filter.FieldWrapperMeta
import com.zoho.iot.filter.FilterFieldState
import com.zoho.iot.filter.FilterStateManager
import com.zoho.iot.navigation.IotNavControllerHolder
import com.zoho.iot.networkutils.ApiFilterFieldValueFetcher
import com.zoho.iot.networkutils.ktor.ApiRepository
import com.zoho.iot.settings.chartcustomization.CustomizationSettingScreen
import com.zoho.iot.sigmaextenstion.SigmaExtensionComposeUi
import com.zoho.iot.sigmaextenstion.SigmaFormComposeUi
import com.zoho.iot.sigmaextenstion.SigmaFormViewModel
import com.zoho.iot.ziotwebviewpoc.ui.ZIOTPocScreen
import androidx.compose.runtime.snapshots.SnapshotStateSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import records.filter.FilterBottomSheetComposable
import records.filter.toast

/** The app's one activity: a list of the screens the app offers, each a destination of one NavHost. */
class MainActivity : ComponentActivity() {
    /**
     * IOTTheme wraps the whole graph, so every destination shares the same colour scheme and
     * typography.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { IOTTheme { IotNavHost() } }
    }
}

/** The destinations that the first screen lists, by route and title. */
val startDestinations = listOf(
    "filter" to "Filter sheet",
    "sigma_form" to "Sigma form",
    "sigma_extension" to "Sigma extension",
    "web_view_poc" to "Web view proof of concept",
    "dashboard" to "Dashboard",
    "ui_customisation" to "UI customisation",
    "custom_module" to "Custom-module rows",
)

/**
 * navController defaults to one made by rememberNavController; a controller passed in by the
 * caller is used as it is.
 */
@Composable
fun IotNavHost(navController: NavHostController = rememberNavController()) {
    // The effect is keyed on navController. If a different controller arrives, the old effect's
    // onDispose clears the holder before the new controller is stored.
    DisposableEffect(navController) {
        IotNavControllerHolder.navController = navController
        // After this host leaves composition, code that reads the holder sees null instead of a
        // stale controller.
        onDispose { IotNavControllerHolder.navController = null }
    }
    // Every destination's back action goes through this one lambda, which pops the top entry.
    val back: () -> Unit = { navController.popBackStack() }
    // The filter outlives its sheet, so that reopening the sheet shows what was applied.
    val scope = rememberCoroutineScope()
    // The activity's context, captured here for the toast shown after a filter is applied.
    val context = LocalContext.current
    // remember has no keys, so the manager is created on the host's first composition and kept
    // while IotNavHost stays composed, across navigation between destinations.
    val manager = remember {
        FilterStateManager().apply {
            // The start is the sheet's host: an applied filter loads its records and tells how many match.
            init(scope, ApiFilterFieldValueFetcher(), { filter -> scope.launch(Dispatchers.Main) { StartFilterFields.matchingRecords(filter).toast(context) } })
            // The field list is wrapped with enableApplyButton set to false.
            val state = FilterFieldState.Data(FieldWrapperMeta(false, StartFilterFields.fields))
            // This runs once inside remember, so later recompositions do not sync the fields
            // again.
            syncFromMviState(state, state, false, StartFilterFields.valueKeys)
        }
    }
    // home is the start destination, so the app opens on the list of buttons.
    NavHost(navController = navController, startDestination = "home") {
        composable("home") {
            Column(Modifier.padding(16.dp)) {
                // Each route in startDestinations needs a matching composable below; navigate
                // throws for a route that is not in the graph.
                startDestinations.forEach { (route, title) ->
                    Button(onClick = { navController.navigate(route) }, Modifier.fillMaxWidth()) { Text(title) }
                }
            }
        }
        // onDismiss pops this destination, which returns to home.
        composable("filter") {
            FilterBottomSheetComposable(manager, StartFilterFields.fields, onDismiss = back)
        }
        // viewModel inside a destination is scoped to that back-stack entry, so each sigma screen
        // gets its own SigmaFormViewModel.
        composable("sigma_form") {
            SigmaFormComposeUi(START_SIGMA_ID, onBack = back, viewModel = sigmaFormViewModel())
        }
        composable("sigma_extension") {
            SigmaExtensionComposeUi(START_SIGMA_ID, onBack = back, viewModel = sigmaFormViewModel())
        }
        // A type-safe route: toRoute rebuilds the SigmaExtensionScreenRoute from the entry's
        // arguments instead of parsing a path string.
        composable<SigmaExtensionScreenRoute> { entry ->
            val route = entry.toRoute<SigmaExtensionScreenRoute>()
            // fullScreen true hides the top bar; fullScreen false shows it.
            SigmaExtensionComposeUi(route.scEntityId, showTopBar = !route.fullScreen, onBack = back, viewModel = sigmaFormViewModel())
        }
        composable("web_view_poc") { ZIOTPocScreen(onBack = back, viewModel = sigmaFormViewModel()) }
        // Three widgets stacked in a scrolling column: one unsupported, one supported, and one
        // bare web view.
        composable("dashboard") {
            // The dashboard's sigma context, with the keys that SigmaWidgetUi builds.
            val sigmaContext = remember {
                // Built once per entry by remember, so SigmaWebViewContent receives the same JSON
                // instance on every recomposition.
                JSONObject().put("dashboard_obj", JSONObject().put("id", "d1"))
                    .put("widget_obj", JSONObject().put("id", "w3").put("name", "Energy Overview"))
            }
            // Inside a vertical scroll the column has no height limit, so the web view below is
            // given a fixed 300 dp.
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The backend's web-only extension: its widget shows the unsupported view.
                SigmaWidgetUi(
                    SigmaWidgetDataClass(
                        id = "w2", name = "Shift Planner",
                        sigmaExtensionData = SigmaWidgetDataClass.SigmaExtensionData("5002", isMobileSupport = false),
                        sigmaData = SigmaWidgetDataClass.SigmaData(dashBoardId = "d1"),
                    )
                )
                // isMobileSupport is true and the id is the start's extension, so this widget
                // shows the extension page.
                SigmaWidgetUi(
                    SigmaWidgetDataClass(
                        id = "w1", name = "Energy Console",
                        sigmaExtensionData = SigmaWidgetDataClass.SigmaExtensionData(START_SIGMA_ID, isMobileSupport = true),
                        sigmaData = SigmaWidgetDataClass.SigmaData(dashBoardId = "d1"),
                    )
                )
                SigmaWebViewContent(START_SIGMA_ID, sigmaContext, Modifier.height(300.dp))
            }
        }
        // onAction is a no-op, so this host does nothing with the customisation choices.
        composable("ui_customisation") { CustomizationSettingScreen(onAction = {}, backPress = back) }
        composable("custom_module") { CustomModuleRows() }
    }
}

/** The sigma extension that the start opens; the backend serves its details by id. */
const val START_SIGMA_ID = "5001"

/**
 * viewModel with an initializer builds a SigmaFormViewModel with a fresh ApiRepository only when
 * the current owner has none stored; later calls return the stored instance.
 */
@Composable
private fun sigmaFormViewModel(): SigmaFormViewModel = viewModel { SigmaFormViewModel(ApiRepository()) }

/**
 * A pick list, a multi-select list and a lookup list, with the rows that the custom-module sheets show.
 * The lookup field opens its sheet; an open sheet searches for the field's value, and shows the rows whose
 * name holds the search text.
 */
@Composable
private fun CustomModuleRows() {
    // Both lists are remembered, so every recomposition passes the same instances to the row
    // composables.
    val picks = remember { listOf("Pump", "Valve", "Sensor").map { PickListInsideData(it) } }
    val lookups = remember { listOf(LookUpObject("4001", "Chennai Plant"), LookUpObject("4002", "Chennai Warehouse")) }
    // picked holds the single-select value and looked holds the selected lookup id. Both start
    // empty, so no row begins selected.
    val picked = remember { mutableStateOf("") }
    val looked = remember { mutableStateOf("") }
    // The lookup field starts with an empty value and empty search text.
    val lookupField = remember { mutableStateOf(LookUpCustom()) }
    // A SnapshotStateSet, so adding or removing a value recomposes the multi-select rows that read
    // it.
    val multi = remember { SnapshotStateSet<String>() }
    // lookupSheetOpen decides whether the lookup rows appear. sheetOpen is only handed to the
    // pick-list rows. Both start true.
    val sheetOpen = remember { mutableStateOf(true) }
    val lookupSheetOpen = remember { mutableStateOf(true) }
    // The effect restarts when the open flag changes or the field changes, including when its own
    // callback stores new search text. checkLookupSearch decides whether a search runs.
    LaunchedEffect(lookupSheetOpen.value, lookupField.value) {
        // The callback keeps only the text, ignores its second argument, and replaces the whole
        // search data.
        checkLookupSearch({ text, _ ->
            lookupField.value = lookupField.value.copy(searchData = LookUpSearchData(LookUpDataList(text)))
        }, lookupSheetOpen, lookupField.value)
    }
    // The search data the callback stored; its search text drives the local filtering below.
    val search = lookupField.value.searchData.originalLookupList
    // Filtering is local and ignores case: "chennai" keeps both rows, while "plant" keeps only
    // "Chennai Plant".
    val shown = lookups.filter { it.name.contains(search.searchText, ignoreCase = true) }
    LazyColumn {
        // Each pick-list row gets the whole list and its index. The setter keeps only the value
        // and drops the other two arguments.
        items(picks.size) { index ->
            DropDownItemContent(index, picks, picked.value, { value, _, _ -> picked.value = value }, sheetOpen)
        }
        // The field setter is a no-op here, so the multi-select state lives only in multi.
        items(picks.size) { index ->
            MultiSelectItemContent(index, picks, multi, { _, _, _ -> })
        }
        // Reopens the lookup rows and shows the current lookup value.
        item {
            Button(onClick = { lookupSheetOpen.value = true }, Modifier.padding(horizontal = 16.dp)) {
                // Shows the field's name once one is picked, and "Lookup" while the value is
                // blank.
                Text(lookupField.value.fieldValue.ifBlank { "Lookup" })
            }
        }
        // Rows come from shown, so each index points into the filtered list. A pick stores the
        // record's id for the selection mark and its name as a new field with no search data.
        if (lookupSheetOpen.value) items(shown.size) { index ->
            LookUpItemContent(index, shown, looked.value, search, { name, id, _ ->
                looked.value = id
                // A new pick starts with no search text, so the next opening searches for it.
                lookupField.value = LookUpCustom(name)
            }, lookupSheetOpen)
        }
    }
}
