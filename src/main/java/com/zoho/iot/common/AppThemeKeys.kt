/*
 * The entries are lowercase because code compares their names with stored setting strings.
 */
package com.zoho.iot.common

/** Values of the "app_theme" setting, compared by name. */
@Suppress("EnumEntryName")
enum class AppThemeKeys {
    dark,
    light,
}
