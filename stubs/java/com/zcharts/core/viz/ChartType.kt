// Stand-in for the chart renderer's chart types (the renderer is not served). Only what the project's code uses.
package com.zcharts.core.viz

enum class ChartType { LINE, AREA, COLUMN, BAR, PIE, DONUT, COMBINED }
