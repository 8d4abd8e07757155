/*
 * Groups the settings screens' contract types; for now it holds only an empty event hierarchy.
 */
package com.zoho.iot.settings

class ZSettingsContract {
    // Actions a settings screen hands to its owner. The customization screen raises none yet.
    sealed class Events
}
