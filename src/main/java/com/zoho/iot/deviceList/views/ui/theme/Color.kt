package com.zoho.iot.deviceList.views.ui.theme

import androidx.compose.ui.graphics.Color

// Light grey background of disabled value fields.
val Gray11 = Color(0xFFEEEEEE)
