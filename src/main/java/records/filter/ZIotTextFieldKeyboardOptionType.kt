/*
 * Lists the keyboard kinds a filter text field can ask for.
 */
package records.filter

enum class ZIotTextFieldKeyboardOptionType { NUMBER, DECIMAL, TEXT, EMAIL, PASSWORD }
