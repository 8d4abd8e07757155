package records.filter

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.zoho.iot.R

/**
 * The tint is read from MaterialTheme when the lambda runs, so the icon follows the colour scheme
 * in effect at the call site. An empty contentDescription, unlike null, still gives the icon image
 * semantics, just with no text to announce.
 */
internal val calendarIconLambda1: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.calender_sm),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
/**
 * Same resource and tint as calendarIconLambda1. Every calendarIconLambda from 1 to 18 draws
 * identically, so swapping one for another changes nothing on screen.
 */
internal val calendarIconLambda2: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.calender_sm),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
internal val calendarIconLambda3: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.calender_sm),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
internal val calendarIconLambda4: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.calender_sm),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
internal val calendarIconLambda5: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.calender_sm),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
internal val calendarIconLambda6: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.calender_sm),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
internal val calendarIconLambda7: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.calender_sm),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
internal val calendarIconLambda8: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.calender_sm),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
internal val calendarIconLambda9: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.calender_sm),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
internal val calendarIconLambda10: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.calender_sm),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
internal val calendarIconLambda11: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.calender_sm),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
internal val calendarIconLambda12: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.calender_sm),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
internal val calendarIconLambda13: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.calender_sm),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
internal val calendarIconLambda14: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.calender_sm),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
/**
 * The only icon here that draws R.drawable.cheveron instead of the calendar resource. Its tint and
 * empty description match the calendar icons.
 */
internal val chevronIconLambda: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.cheveron),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
internal val calendarIconLambda15: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.calender_sm),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
internal val calendarIconLambda16: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.calender_sm),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
internal val calendarIconLambda17: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.calender_sm),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
internal val calendarIconLambda18: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.calender_sm),
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
