/*
 * Keeps the text of one search box per field id and reports each edit to the caller with a flag
 * that is true while the text is not empty, so the caller can switch between the full list and the
 * search hits.
 */
package records

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import com.zoho.iot.R

/**
 * A one-line search box. Every change of the text is reported with whether a search is on (the
 * text is not empty); the box is tagged with [fieldId] so that each field keeps its own text.
 */
@Composable
fun SearchFieldValueComposable(
    modifier: Modifier,
    fieldId: String,
    searchOnCallback: (String, Boolean) -> Unit
) {
    // Keyed by fieldId, so a new id starts over at an empty text, and the text survives
    // configuration changes.
    var searchText by rememberSaveable(fieldId) { mutableStateOf("") }
    // The search key only labels the keyboard and no action is attached, so results follow each
    // keystroke; deleting the last character reports false and ends the search.
    OutlinedTextField(
        value = searchText,
        onValueChange = {
            searchText = it
            searchOnCallback(it, it.isNotEmpty())
        },
        modifier = modifier.fillMaxWidth().testTag(fieldId),
        singleLine = true,
        placeholder = { Text("Search", style = MaterialTheme.typography.labelMedium) },
        leadingIcon = { Icon(painterResource(R.drawable.search), contentDescription = null) },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        textStyle = MaterialTheme.typography.labelMedium
    )
}
