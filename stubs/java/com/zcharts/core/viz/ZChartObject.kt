// Stand-in for the chart renderer's chart model (the renderer is not served). Only what the project's code uses.
package com.zcharts.core.viz

import com.zcharts.core.shape.IPlotObject

/** The model of one chart: its plots by type, and the shapes that are drawn highlighted. */
class ZChartObject(val plotObjects: Map<ChartType, IPlotObject> = emptyMap()) {
    val highlightShapes: MutableList<Any> = mutableListOf()
}
