/*
 * Provides the chart-customization sub-pages of a nested navigation graph. Each public screen
 * passes only its title to one private layout, a scaffold with a back-arrow top bar and an empty
 * content area that fills the space below the bar. Because all eight screens share
 * CustomizationPage, changing that function changes every sub-page at once.
 */
package com.zoho.iot.settings.chartcustomization

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.zoho.iot.R

/**
 * Each screen differs only by the title string it passes, which is shown as the top bar text.
 */
@Composable
fun ColumnChartScreen(navController: NavHostController) = CustomizationPage("Column Chart", navController)

@Composable
fun HorizontalChartScreen(navController: NavHostController) = CustomizationPage("Horizontal Chart", navController)

@Composable
fun LineChartScreen(navController: NavHostController) = CustomizationPage("Line Chart", navController)

@Composable
fun AreaChartScreen(navController: NavHostController) = CustomizationPage("Area Chart", navController)

@Composable
fun PieChartScreen(navController: NavHostController) = CustomizationPage("Pie Chart", navController)

@Composable
fun DonutChartScreen(navController: NavHostController) = CustomizationPage("Donut Chart", navController)

@Composable
fun CombinedChartScreen(navController: NavHostController) = CustomizationPage("Combined Chart", navController)

@Composable
fun WidgetSpaceScreen(navController: NavHostController) = CustomizationPage("Widget Spacing", navController)

// A customization sub-page: a titled top bar whose back arrow returns to the previous page of the
// nested graph, in the same colours as the main page.
@Composable
private fun CustomizationPage(title: String, navController: NavHostController) {
    // The scaffold and the top bar both use inverseOnSurface, so bar and body read as one surface.
    // The back arrow pops one entry off navController's back stack.
    Scaffold(topBar = {
        TopAppBar(
            title = {
                Text(text = title, style = MaterialTheme.typography.titleLarge.copy(color = MaterialTheme.colorScheme.onSurface))
            },
            navigationIcon = {
                IconButton(onClick = { navController.popBackStack() }) {
                    Icon(
                        painter = painterResource(id = R.drawable.pms_back_icon),
                        contentDescription = "back button",
                        modifier = Modifier.size(24.dp)
                    )
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.inverseOnSurface)
        )
    }, containerColor = MaterialTheme.colorScheme.inverseOnSurface) {
        // Applying the scaffold's inner padding keeps the content below the top bar instead of
        // under it.
        Box(modifier = Modifier.padding(it).fillMaxSize())
    }
}
