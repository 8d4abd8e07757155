/*
 * An immutable model of one sigma dashboard widget. Every field has a default, so a widget can be
 * built from partial data.
 */
package com.zoho.iot.dashboard_mvi

// A dashboard widget that shows a sigma extension page. globalFilterData and
// sigmaData.globalPeriodKey hold JSON object text, or "" when not set.
data class SigmaWidgetDataClass(
    val id: String = "",
    val name: String = "",
    val globalFilterData: String = "",
    val sigmaExtensionData: SigmaExtensionData = SigmaExtensionData(),
    val sigmaData: SigmaData = SigmaData(),
    val advancedOptionDataClass: AdvancedOptionDataClass = AdvancedOptionDataClass(),
) {
    /**
     * When isMobileSupport is false, the widget shows the unsupported view instead of the
     * extension page.
     */
    data class SigmaExtensionData(val id: String = "", val isMobileSupport: Boolean = false)

    // The dashboard and device instance the widget sits in.
    data class SigmaData(
        val dashBoardId: String = "",
        val module: String = "",
        val instanceId: String = "",
        val instanceName: String = "",
        val globalPeriodKey: String = "",
    )

    /**
     * Display options for the widget's card colour.
     */
    data class AdvancedOptionDataClass(
        val colorTransitionEnabled: Boolean = false,
        val colorConfig: ColorConfig = ColorConfig(),
    )

    /**
     * staticColor holds colour text in the form getpickerTheme parses.
     */
    data class ColorConfig(val staticColor: String = "")
}
