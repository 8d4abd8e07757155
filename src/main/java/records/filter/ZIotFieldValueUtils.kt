/*
 * Small helpers shared by the filter views: a short toast, an Int state that survives
 * configuration changes, and the least height of a value area.
 */
package records.filter

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shows this text in a short toast. */
fun String.toast(context: Context) {
    // Toast needs a thread with a Looper, normally the main thread.
    Toast.makeText(context, this, Toast.LENGTH_SHORT).show()
}

/** An Int state kept across recomposition and configuration changes. */
@Composable
fun rememberMutableIntState(initial: Int): MutableIntState = rememberSaveable { mutableIntStateOf(initial) }

/** The least height of a record field's value area. */
fun Modifier.recordFieldHeight(): Modifier = this.heightIn(min = 56.dp)
