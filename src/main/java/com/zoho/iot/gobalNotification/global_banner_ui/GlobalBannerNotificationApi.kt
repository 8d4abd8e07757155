package com.zoho.iot.gobalNotification.global_banner_ui

/** The areas a global banner's refresh can come from, compared by name. */
@Suppress("EnumEntryName")
enum class GlobalBannerNotificationApi {
    trees,
    custom_domains,
    company_settings,
    ai_settings,
}
