/*
 * Draws the value box of a text filter field. When the field is enabled it is an editable
 * BasicTextField whose text always comes from the caller's textValue, and edits go back through
 * onSearch. When it is disabled it is a fixed-height box that names the selected comparator.
 */
package records.filter

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A composable lambda with an empty body, so invoking it draws nothing.
 */
internal val textFieldEmptyLambda: @Composable () -> Unit = {}

/**
 * The value box of a text filter field. While the field is disabled (a comparator that takes no
 * value) it shows the comparator's name instead. Input longer than [length] (when set and above
 * 0) is not taken.
 */
@Composable
fun ZFilterTextFieldUi(
    modifier: Modifier = Modifier,
    onSearch: (String) -> Unit,
    textValue: String,
    valueEnable: FieldValueEnableState,
    comparator: Pair<String, String>,
    inputType: KeyboardOptions,
    length: Int?,
    isMultiLine: Boolean = false,
    fieldHeight: Dp = 45.dp
) {
    when (valueEnable) {
        // The field is controlled: it always shows textValue, so a rejected edit leaves the box
        // unchanged. With length 5, typing a sixth character produces a 6-character string,
        // onSearch is not called and the text stays at 5 characters. A null or 0 length removes
        // the cap.
        FieldValueEnableState.ENABLE -> BasicTextField(
            value = textValue,
            onValueChange = { if (length == null || length <= 0 || it.length <= length) onSearch(it) },
            modifier = modifier
                .fillMaxWidth()
                .heightIn(min = fieldHeight)
                .padding(horizontal = 10.dp, vertical = 12.dp),
            singleLine = !isMultiLine,
            keyboardOptions = inputType,
            textStyle = MaterialTheme.typography.labelMedium.copy(color = MaterialTheme.colorScheme.onSurface),
            cursorBrush = SolidColor(MaterialTheme.colorScheme.onSurface)
        )

        // The box takes fieldHeight (45.dp by default), the same minimum as the enabled field, and
        // aligns its text to the start.
        FieldValueEnableState.DISABLE -> Box(
            modifier = modifier.fillMaxWidth().height(fieldHeight).padding(start = 10.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // Only the first element of the comparator pair is shown, and the key in the second
            // element is not read here.
            Text(comparator.first, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurface)
        }
    }
}
