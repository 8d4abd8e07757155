/*
 * Holds the operator keys carried as the second element of ComparatorMeta pairs, which a
 * comparator chip hands on when tapped.
 */
package com.zoho.iot.utils

/** Operator keys: the second of a ComparatorMeta pair. */
object OperattorKey {
    const val betweenText = "between"
    const val isEmptyText = "isempty"
    const val notEmptyText = "isnotempty"
    const val today = "today"
    const val tomorrow = "tomorrow"
    const val yesterday = "yesterday"
    const val tillYesterday = "tillyesterday"
    const val currentWeek = "currentweek"
    const val currentMonth = "currentmonth"
    const val startingTomorrow = "startingtomorrow"
}
