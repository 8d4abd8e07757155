package com.zoho.iot.chartutils

import androidx.compose.ui.graphics.Color

// The colour a widget's colour picker stored, as "#RRGGBB" or "#AARRGGBB".
fun getpickerTheme(staticColor: String): Color = Color(android.graphics.Color.parseColor(staticColor))
