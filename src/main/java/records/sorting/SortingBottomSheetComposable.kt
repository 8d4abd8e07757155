package records.sorting

import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.runtime.Composable

// Composable slot that only reads the default sheet peek height and draws nothing.
internal val sheetPeekHeightLambda: @Composable () -> Unit = {
    BottomSheetDefaults.SheetPeekHeight
}
