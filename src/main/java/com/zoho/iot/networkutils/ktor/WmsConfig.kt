package com.zoho.iot.networkutils.ktor

/** The WMS subscription being sent: its key and its operation ("subscribe", "resubscribe"). */
data class WmsConfig(var pskey: String = "", var opr: String = "")
