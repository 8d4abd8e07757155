/*
 * Keeps one nullable NavController in a process-wide object that any code can read or write.
 */
package com.zoho.iot.navigation

import androidx.navigation.NavController

// The app's NavHost controller, handed over by the start so that screens outside the graph (the
// dashboard widgets) can navigate. Null until the host is set up.
object IotNavControllerHolder {
    var navController: NavController? = null
}
