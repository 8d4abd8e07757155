/*
 * Checks that the pre-render callback of each of five chart kinds empties the chart's highlight
 * shapes when the chart is drawn.
 */
package com.zoho.iot.dashboard_mvi.widgetDetails

import com.zcharts.core.viz.PreRenderCallBack
import com.zcharts.core.viz.ZChart
import com.zcharts.core.viz.ZChartObject
import org.junit.Assert.assertTrue
import org.junit.Test

class HighlightClearCallBackTest {
    @Test
    fun everyChartKindClearsHighlightsWhenShapesArePrepared() {
        val callBacks: List<(ZChartObject) -> PreRenderCallBack> = listOf(
            ::AreaHighlightClearCallBack, ::ColumnHighlightClearCallBack, ::CombinedHighlightClearCallBack,
            ::HorizontalBarHighlightClearCallBack, ::LineHighlightClearCallBack
        )
        for (create in callBacks) {
            val chartObject = ZChartObject()
            // One shape is seeded, so an empty list afterwards shows the callback cleared it.
            chartObject.highlightShapes += "highlighted"
            ZChart(chartObject, create(chartObject)).draw()
            assertTrue(chartObject.highlightShapes.isEmpty())
        }
    }
}
