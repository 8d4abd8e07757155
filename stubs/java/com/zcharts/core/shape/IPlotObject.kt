// Stand-in for the chart renderer's plot-object type (the renderer is not served). Only what the project's code uses.
package com.zcharts.core.shape

/** One prepared plot of a chart type: the shapes that the chart draws for it. */
interface IPlotObject {
    val shapes: List<Any>
}
