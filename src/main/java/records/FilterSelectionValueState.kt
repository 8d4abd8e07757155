package records

/** Whether a list field's picker holds chosen values. */
enum class FilterSelectionValueState { IDLE, DATA, EMPTY }
