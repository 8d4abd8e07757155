package records

/**
 * Where the user is in picking a field's values: choosing, done (chips shown), or showing values
 * picked earlier. An enum, so rememberSaveable can keep it.
 */
enum class FilterSelectionState { SelectionInProgress, DoneSelection, Persist }
