package records.filter

/** DISABLE: the chosen operator takes no value, so the value area shows only the operator. */
enum class FieldValueEnableState { ENABLE, DISABLE }
