package com.zoho.iot.deviceList.views.ui.theme

import androidx.compose.ui.graphics.Color

// Light grey behind disabled value rows.
val Gray11 = Color(0xFFEEEEEE)
