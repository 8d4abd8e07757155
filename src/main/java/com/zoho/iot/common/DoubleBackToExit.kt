/*
 * Turns the next back press into closing the activity.
 */
package com.zoho.iot.common

import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext

/**
 * Composed after a first back press that had nothing left to go back to: it tells the user, and
 * the next back press closes the activity.
 */
@Composable
fun DoubleBackToExit() {
    val context = LocalContext.current
    // The effect is keyed on Unit, so the toast shows once when this enters composition and not on
    // every recomposition.
    LaunchedEffect(Unit) {
        Toast.makeText(context, "Press back again to exit", Toast.LENGTH_SHORT).show()
    }
    // While this is composed, it takes back presses ahead of handlers composed earlier. If the
    // context is not an Activity, the press is consumed and nothing happens.
    BackHandler {
        (context as? Activity)?.finish()
    }
}
