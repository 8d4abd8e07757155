/*
 * Empties the highlight shapes of the chart object given at construction each time chart shapes
 * are prepared; the pre-draw and post-draw hooks do nothing.
 */
package com.zoho.iot.dashboard_mvi.widgetDetails

import com.zcharts.core.shape.IPlotObject
import com.zcharts.core.viz.ChartType
import com.zcharts.core.viz.PreRenderCallBack
import com.zcharts.core.viz.ZChart
import com.zcharts.core.viz.ZChartObject

class AreaHighlightClearCallBack(private val chartObject: ZChartObject): PreRenderCallBack {
    override fun onPreDraw(chart: ZChart) {}

    override fun onShapesPrepared(
        chart: ZChart,
        plotObjects: Map<ChartType, IPlotObject>
    ) {
        // This acts on the captured chartObject; the chart and plotObjects arguments go unused.
        chartObject.highlightShapes.clear()
    }

    override fun onPostDraw(chart: ZChart) {}
}
