/*
 * Builds the UI customization settings flow in Compose: a nested navigation host whose start page
 * offers a widget spacing entry and a half-card toggle, with further routes for the chart screens.
 * CustomizationSettingScreen owns the NavHostController and hands it to CustomMainUI and every
 * destination, so all moves within the flow go through that one back stack, while backPress is the
 * only way out of the flow. The half-card flag lives in Prefs under "is_half_card_show": the main
 * page reads it into local state when it composes and writes it back on each toggle.
 */
package com.zoho.iot.settings.chartcustomization

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import com.pixplicity.easyprefs.library.Prefs
import com.zoho.iot.R
import com.zoho.iot.settings.ZSettingsContract

/**
 * Creates its own navigation host, so this back stack is separate from any outer navigation and is
 * reset if this composable leaves composition. Each destination registers a route from Screens,
 * and navigating to a route not registered here makes NavController throw.
 */
@Composable
fun CustomizationSettingScreen(onAction: (ZSettingsContract.Events) -> Unit, backPress: () -> Unit) {
    // rememberNavController keeps the same controller across recompositions; a new one here on
    // every pass would drop the back stack each time.
    val navController = rememberNavController()

    // MainPage is the start destination, so the first frame shows CustomMainUI and popping back
    // always ends there.
    NavHost(navController = navController, startDestination = Screens.MainPage.route) {
        composable(Screens.MainPage.route) {
            // Only the main page gets backPress. The other screens get just the controller, so
            // their back action returns to this page rather than leaving the flow.
            CustomMainUI(navController, backPress)
        }
        composable(Screens.ColumnChart.route) {
            ColumnChartScreen(navController = navController)
        }
        composable(Screens.HorizontalChart.route) {
            HorizontalChartScreen(navController = navController)
        }
        composable(Screens.LineChart.route) {
            LineChartScreen(navController = navController)
        }
        composable(Screens.AreaChart.route) {
            AreaChartScreen(navController = navController)
        }
        composable(Screens.PieChart.route) {
            PieChartScreen(navController = navController)
        }
        composable(Screens.DonutChart.route) {
            DonutChartScreen(navController = navController)
        }
        composable(Screens.CombinedChart.route) {
            CombinedChartScreen(navController = navController)
        }
        composable(Screens.WidgetSpacePage.route) {
            WidgetSpaceScreen(navController = navController)
        }
    }
}

/**
 * Draws the start page as a scaffold with a top bar and two card sections, one that navigates to
 * WidgetSpacePage and one that edits the half-card flag in place.
 */
@Composable
fun CustomMainUI(navController: NavHostController, backPress: () -> Unit) {
    // The flag defaults to true when the key is absent. Plain remember is dropped when this
    // destination leaves composition, so coming back from another page reads Prefs again.
    var isHalfCardShow by remember { mutableStateOf(Prefs.getBoolean("is_half_card_show", true)) }
    Scaffold(topBar = {
        TopAppBar(
            title = {
                Text(
                    text = "UI Customization",
                    style = MaterialTheme.typography.displayLarge.copy(color = MaterialTheme.colorScheme.onSurface)
                )
            },
            navigationIcon = {
                IconButton(onClick = { backPress() }) {
                    // The back icon is drawn at a fixed 24dp whatever the drawable's own size.
                    Icon(
                        painter = painterResource(
                            id = R.drawable.pms_back_icon,
                        ), contentDescription = "back button", modifier = Modifier.size(24.dp)
                    )
                }

            },
            windowInsets = WindowInsets(
                right = 8.dp,
                top = 14.dp,
                bottom = 14.dp
            ),
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.inverseOnSurface)
        )
    }, containerColor = MaterialTheme.colorScheme.inverseOnSurface) {
        // padding(it) applies the Scaffold's content padding, which keeps the sections below the
        // top bar instead of under it.
        Column(
            modifier = Modifier
                .padding(it)
                .fillMaxWidth()
                .fillMaxHeight()
        ) {
            // Section headers use a fixed 50dp row with a 24dp start inset, which lines them up
            // with the card text below.
            Row(
                modifier = Modifier
                    .height(50.dp)
                    .padding(start = 24.dp, top = 0.dp, bottom = 0.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "WIDGET CUSTOMISATION",
                    style = MaterialTheme.typography.displayLarge.copy(color = MaterialTheme.colorScheme.onSurface)
                )
            }

            // The padding before background is the card's outer margin and the padding after it is
            // the inner gap, so text sits 12dp + 12dp = 24dp from the screen edge, the same as the
            // header.
            Column(
                modifier = Modifier
                    .padding(start = 12.dp, top = 4.dp, end = 12.dp)
                    .background(
                        color = MaterialTheme.colorScheme.inverseSurface,
                        shape = RoundedCornerShape(12.dp)
                    )
                    .padding(start = 12.dp, top = 4.dp, end = 12.dp)
            ) {
                // The whole row and the arrow button both navigate to the same route, so a tap
                // anywhere on the row opens the spacing page.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            navController.navigate(Screens.WidgetSpacePage.route)
                        },
                    horizontalArrangement = Arrangement.SpaceAround,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Widget Spacing & Corner Radius",
                        style = MaterialTheme.typography.displayLarge.copy(color = MaterialTheme.colorScheme.onSurface)
                    )
                    // The weighted Spacer takes all leftover width and pushes the arrow to the
                    // end, which leaves SpaceAround no free space to spread.
                    Spacer(Modifier.weight(1f))
                    IconButton(onClick = {
                        navController.navigate(Screens.WidgetSpacePage.route)
                    }) {
                        Icon(
                            painter = painterResource(R.drawable.ic_arrow),
                            contentDescription = "arrow button",
                            modifier = Modifier.size(16.dp)
                        )
                    }
                }
            }

            // This header uses the same 50dp height and 24dp inset as the first section.
            Row(
                modifier = Modifier
                    .height(50.dp)
                    .padding(start = 24.dp, top = 0.dp, bottom = 0.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "HALF CARD",
                    style = MaterialTheme.typography.displayLarge.copy(color = MaterialTheme.colorScheme.onSurface)
                )
            }
            // This card uses the same two-layer padding as the spacing card above.
            Column(
                modifier = Modifier
                    .padding(start = 12.dp, top = 4.dp, end = 12.dp)
                    .background(
                        color = MaterialTheme.colorScheme.inverseSurface,
                        shape = RoundedCornerShape(12.dp)
                    )
                    .padding(start = 12.dp, top = 4.dp, end = 12.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Enable/Disable Half Card",
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    Spacer(Modifier.weight(1f))
                    // Setting the state redraws the switch at once and the Prefs write keeps the
                    // choice for later reads. scale(0.75f) shrinks only the drawing, not the space
                    // the switch takes in the row.
                    Switch(
                        checked = isHalfCardShow, onCheckedChange = {
                            isHalfCardShow = it
                            Prefs.putBoolean("is_half_card_show", it)
                        }, modifier = Modifier.scale(0.75f)
                    )
                }
                // The helper text uses onSurface at 60% alpha so it reads as secondary to the
                // label above.
                Text(
                    text = "Enable this option to view two single card in one row",
                    style = MaterialTheme.typography.labelSmall.copy(color = MaterialTheme.colorScheme.onSurface.copy(0.6f), textAlign = TextAlign.Start)
                )
                Spacer(Modifier.height(4.dp))
            }

        }
    }
}
