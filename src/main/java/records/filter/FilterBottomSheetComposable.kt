package records.filter

import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import com.zoho.iot.R

/**
 * Only reads the default peek height; the value is discarded and nothing is emitted.
 */
internal val sheetPeekHeightLambda: @Composable () -> Unit = {
    BottomSheetDefaults.SheetPeekHeight
}

/**
 * Transparent tint keeps the icon's layout size while drawing nothing visible.
 */
internal val closeIconLambda: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.close),
        contentDescription = "",
        tint = Color.Transparent
    )
}
