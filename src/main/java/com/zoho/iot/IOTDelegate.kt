/*
 * Keeps the sign-in and connection state for the whole process in one singleton that screens and
 * network code read directly. Anything that reads context, iAmOauthSdk or clientSdk must run after
 * init, because those fields are lateinit and throw until they are set. The token fields and
 * appRoute are public nullable vars that any caller may overwrite.
 */
package com.zoho.iot

import android.content.Context
import com.zoho.accounts.clientframework.ClientPortalSDK
import com.zoho.accounts.zohoaccounts.IAMOAuth2SDK
import com.zoho.accounts.zohoaccounts.IAMToken
import com.zoho.iot.networkutils.ktor.AppRoute
import com.zoho.iot.networkutils.ktor.WmsConfig

/**
 * The app's session holder: the two sign-in SDKs, the last token, the routes of the current domain
 * and the WMS subscription settings. The app's start calls [init].
 */
object IOTDelegate {
    /**
     * Only the application context is stored here, never an activity, so this singleton does not
     * hold a screen in memory.
     */
    private lateinit var context: Context

    /** The last OAuth token fetched by either SDK. */
    @JvmField
    var tokenValue: String? = null

    /** The admin sign-in's last token. */
    @JvmField
    var adminToken: IAMToken? = null

    /** The client-portal sign-in's last token. */
    @JvmField
    var clientToken: com.zoho.accounts.clientframework.IAMToken? = null

    lateinit var iAmOauthSdk: IAMOAuth2SDK
    lateinit var clientSdk: ClientPortalSDK

    /** The routes of the current domain; swapped when the server redirects to another domain. */
    var appRoute: AppRoute? = null

    val wmsConfig = WmsConfig()

    /** The current domain. */
    var appUrl: String = ""

    /**
     * The application's onCreate calls this. Calling it again replaces both SDK handles and resets
     * the routes to a fresh AppRoute.
     */
    fun init(context: Context) {
        this.context = context.applicationContext
        iAmOauthSdk = IAMOAuth2SDK.getInstance(this.context)
        clientSdk = ClientPortalSDK.getInstance(this.context)
        appRoute = AppRoute()
        // appUrl is copied from the routes only at this point. If appRoute is swapped later,
        // appUrl keeps its old value unless it is set as well.
        appUrl = appRoute!!.appUrl
    }

    fun applicationContext(): Context = context

    fun setTokenValue(token: String?) {
        tokenValue = token
    }

    fun setAdminToken(token: IAMToken?) {
        adminToken = token
    }

    fun setClientToken(token: com.zoho.accounts.clientframework.IAMToken?) {
        clientToken = token
    }
}
