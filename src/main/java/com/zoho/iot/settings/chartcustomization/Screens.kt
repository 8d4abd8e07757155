/*
 * Gives each customization page the route string its nested navigation graph registers and
 * navigates by. Routes are matched as strings, so each must stay distinct.
 */
package com.zoho.iot.settings.chartcustomization

// Routes of the customization screen's nested graph.
sealed class Screens(val route: String) {
    data object MainPage : Screens("customization_main")
    data object ColumnChart : Screens("customization_column_chart")
    data object HorizontalChart : Screens("customization_horizontal_chart")
    data object LineChart : Screens("customization_line_chart")
    data object AreaChart : Screens("customization_area_chart")
    data object PieChart : Screens("customization_pie_chart")
    data object DonutChart : Screens("customization_donut_chart")
    data object CombinedChart : Screens("customization_combined_chart")
    data object WidgetSpacePage : Screens("customization_widget_space")
}
