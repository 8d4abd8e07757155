package records.filter

import androidx.compose.runtime.Composable

/**
 * Emits nothing; one shared instance, so slot identity stays stable across recompositions.
 */
internal val textFieldEmptyLambda: @Composable () -> Unit = {}
