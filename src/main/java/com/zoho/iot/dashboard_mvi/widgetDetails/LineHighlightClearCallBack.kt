/*
 * Empties the highlight shapes of the chart object given at construction at every shapes-prepared
 * call, with empty pre-draw and post-draw hooks.
 */
package com.zoho.iot.dashboard_mvi.widgetDetails

import com.zcharts.core.shape.IPlotObject
import com.zcharts.core.viz.ChartType
import com.zcharts.core.viz.PreRenderCallBack
import com.zcharts.core.viz.ZChart
import com.zcharts.core.viz.ZChartObject

class LineHighlightClearCallBack(private val chartObject: ZChartObject): PreRenderCallBack {
    override fun onPreDraw(chart: ZChart) {}

    override fun onShapesPrepared(
        chart: ZChart,
        plotObjects: Map<ChartType, IPlotObject>
    ) {
        // The clear touches only the captured chartObject; both arguments are ignored.
        chartObject.highlightShapes.clear()
    }

    override fun onPostDraw(chart: ZChart) {}
}
