package language

/** The word in a date field's operation that asks for a start and an end date. */
const val dateBetweenIdentifier = "between"
