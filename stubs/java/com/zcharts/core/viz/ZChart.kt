// Stand-in for the chart renderer's view (the renderer is not served; this draws nothing). Only what the project's code uses.
package com.zcharts.core.viz

/** A chart over [chartObject]. [draw] runs [preRenderCallBack]'s hooks in order with the prepared shapes. */
class ZChart(val chartObject: ZChartObject, var preRenderCallBack: PreRenderCallBack? = null) {
    fun draw() {
        val callBack = preRenderCallBack ?: return
        callBack.onPreDraw(this)
        callBack.onShapesPrepared(this, chartObject.plotObjects)
        callBack.onPostDraw(this)
    }
}
