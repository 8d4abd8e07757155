// Stand-in for the chart renderer's draw hooks (the renderer is not served). Only what the project's code uses.
package com.zcharts.core.viz

import com.zcharts.core.shape.IPlotObject

/** Hooks that [ZChart.draw] calls, in this order. */
interface PreRenderCallBack {
    fun onPreDraw(chart: ZChart)
    fun onShapesPrepared(chart: ZChart, plotObjects: Map<ChartType, IPlotObject>)
    fun onPostDraw(chart: ZChart)
}
