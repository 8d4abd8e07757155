package records.filter

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import com.zoho.iot.models.records.FieldMeta
import com.zoho.iot.models.records.MultiTextTypeFieldMeta

private fun multiTextValueChanged(
    onValueChange: (Any, Any?) -> Unit,
    filterFieldMeta: FieldMeta,
    value: String
) {
    // The caller must pass a MultiTextTypeFieldMeta, because any other FieldMeta makes this cast
    // throw ClassCastException. The raw string is reported under that field's id.
    onValueChange((filterFieldMeta as MultiTextTypeFieldMeta).id, value)

}

fun getKeyboardTypeBasedOnValueType(inputType: ZIotTextFieldKeyboardOptionType): KeyboardOptions {
    // This `when` is exhaustive over the enum, so adding a keyboard type fails to compile until it
    // gets a branch here. Every branch keeps ImeAction.Done.
    return when (inputType) {
        ZIotTextFieldKeyboardOptionType.NUMBER -> KeyboardOptions(
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Done
        )

        ZIotTextFieldKeyboardOptionType.DECIMAL -> KeyboardOptions(
            keyboardType = KeyboardType.Decimal,
            imeAction = ImeAction.Done
        )

        ZIotTextFieldKeyboardOptionType.TEXT -> KeyboardOptions(
            keyboardType = KeyboardType.Text,
            imeAction = ImeAction.Done
        )

        ZIotTextFieldKeyboardOptionType.EMAIL -> KeyboardOptions(
            keyboardType = KeyboardType.Email,
            imeAction = ImeAction.Done
        )

        ZIotTextFieldKeyboardOptionType.PASSWORD -> KeyboardOptions(
            keyboardType = KeyboardType.Password,
            imeAction = ImeAction.Done
        )
    }
}
