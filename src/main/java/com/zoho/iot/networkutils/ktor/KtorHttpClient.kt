/*
 * Sends Ktor requests with a freshly fetched OAuth token in the Authorization header. When a 200
 * answer is an HTML page, it follows the page's Location header by switching the app's stored
 * domain between the portal's custom and default URLs and re-running the same request block.
 * fetchFreshToken turns the callback-based sign-in SDKs into a suspending call, and
 * authorizedClientCall uses it for every request. The redirect variant calls authorizedClientCall
 * once, then again after each domain swap. The shared state is the Prefs keys domainurl, orgUrl,
 * portalcustomdomainurl and portaldefaultdomainurl, plus IOTDelegate's appRoute and appUrl.
 */
package com.zoho.iot.networkutils.ktor

import android.util.Log
import com.pixplicity.easyprefs.library.Prefs
import com.zoho.accounts.clientframework.IAMErrorCodes
import com.zoho.accounts.clientframework.IAMToken
import com.zoho.accounts.clientframework.IAMTokenCallback
import com.zoho.iot.IOTDelegate
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import java.net.URL
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

// =============================
// Authorized client call with Redirect Retry Support
// =============================

suspend fun HttpClient.authorizedClientCall(
    block: HttpRequestBuilder.() -> Unit
): HttpResponse {
    // A token is fetched on every call; nothing is cached here. A failed fetch yields an empty
    // string, so the request still goes out with an empty token.
    val token = fetchFreshToken()
    Log.e("AuthorizedCall", "Making authorized request with token length: ${token.length}")
    Log.e("AuthorizedCall", "Current IOTDelegate.appRoute: ${IOTDelegate.appRoute}")

    // The header is set before block() runs, so the block can still add to or change the headers
    // afterwards. Calling execute() without a block reads the whole body into memory, which lets
    // the redirect handling call bodyAsText more than once.
    return this@authorizedClientCall.prepareRequest {
        header(HttpHeaders.Authorization, "Zoho-oauthtoken $token")
        block()
    }.execute().also {
        Log.e("AuthorizedCall", "Request completed - status: ${it.status.value}")
    }
}

suspend fun HttpClient.authorizedClientCallWithRedirectHandling(
    block: HttpRequestBuilder.() -> Unit
): HttpResponse {
    // This first call does not count towards retries.
    var response = this.authorizedClientCall(block)
    var retries = 0
    // Bounds the re-runs after domain swaps, not the number of responses read.
    val maxRetries = 2

    Log.e("Redirect302_Ktor", "Initial request completed - status: ${response.status.value} ${response.bodyAsText()}")

    // An OK response carrying an HTML page is treated as a redirect to another domain
    while (response.status == HttpStatusCode.OK && response.bodyAsText().startsWith("<!DOCTYPE html>") && retries < maxRetries) {
        // The Location header is read from a 200 response. When it is absent, the loop stops at
        // the else branch below and the HTML page itself is returned.
        val location = response.headers[HttpHeaders.Location]

        if (location != null) {
            Log.e("Redirect302_Ktor", "Detected 302 redirect (attempt ${retries + 1}/$maxRetries)")
            Log.e("Redirect302_Ktor", "  Location header (FULL URL from server): $location")
            
            // Extract protocol and host from Location header
            val newDomain = try {
                val url = URL(location)
                val protocol = url.protocol  // e.g., "https"
                val host = url.authority  // host with its port, if any
                
                // A location with no host part gives a null or blank authority, which ends the
                // loop.
                if (protocol.isNullOrBlank() || host.isNullOrBlank()) {
                    Log.e("Redirect302_Ktor", "❌ Invalid URL components - protocol: '$protocol', host: '$host'")
                    null
                } else {
                    val domain = "$protocol://$host"  // Store WITH protocol
                    Log.e("Redirect302_Ktor", "✅ Successfully extracted domain from Location: $domain")
                    domain
                }
            } catch (e: Exception) {
                Log.e("Redirect302_Ktor", "❌ Failed to parse Location header: ${e.message}")
                null
            }

            if (newDomain == null) {
                Log.e("Redirect302_Ktor", "❌ Could not extract valid domain from Location header - stopping retry")
                break
            }

            val currentUrl = Prefs.getString("domainurl") ?: ""

            val customUrl = Prefs.getString("portalcustomdomainurl") ?: ""
            val defaultUrl = Prefs.getString("portaldefaultdomainurl") ?: ""
            
            Log.e("Redirect302_Ktor", "Current active URL in Prefs: '$currentUrl'")
            Log.e("Redirect302_Ktor", "Custom URL in Prefs: '$customUrl'")
            Log.e("Redirect302_Ktor", "Default URL in Prefs: '$defaultUrl'")
            Log.e("Redirect302_Ktor", "New domain from Location header: '$newDomain'")

            // Compared as exact strings, custom URL first, so a stored URL with a trailing slash
            // or a different port never matches the extracted domain.
            val targetUrl = when {
                // If location header matches our custom URL base, use custom URL
                newDomain == customUrl -> {
                    Log.e("Redirect302_Ktor", "Location header matches CUSTOM URL - using custom domain")
                    customUrl
                }
                // If location header matches our default URL base, use default URL
                newDomain == defaultUrl -> {
                    Log.e("Redirect302_Ktor", "Location header matches DEFAULT URL - using default domain")
                    defaultUrl
                }
                // Otherwise the host is none of the stored domains: it is not taken, and no retry goes there
                else -> {
                    Log.e("Redirect302_Ktor", "Location header domain doesn't match custom/default - not swapping")
                    ""
                }
            }
            
            // The domain is swapped only to a known domain different from the active one. A
            // redirect back to the current domain stops the loop instead of re-requesting the same
            // host.
            if (targetUrl.isNotBlank() && targetUrl != currentUrl) {
                Log.e("Redirect302_Ktor", "Domain validation PASSED - proceeding with swap")
                Log.e("Redirect302_Ktor", "  Swapping from: '$currentUrl' → '$targetUrl'")

                // Swap domain (with protocol)
                Prefs.putString("domainurl", targetUrl)
                // Once domainurl is written, any AppRoute() built later with its default argument
                // reads the new domain.
                Prefs.putString("orgUrl", targetUrl)
                Log.e("Redirect302_Ktor", "Swapped domain in Prefs: '$currentUrl' → '$targetUrl'")
                
                // Validate Prefs update
                val verifiedActiveUrl = Prefs.getString("domainurl") ?: ""
                if (verifiedActiveUrl == targetUrl) {
                    Log.e("Redirect302_Ktor", "✅ Prefs validation successful - active URL now: '$verifiedActiveUrl'")
                    
                    // Point IOTDelegate at the target domain
                    try {
                        // The block runs again below; a block that builds its URL from
                        // IOTDelegate.appRoute will therefore hit the target domain.
                        IOTDelegate.appRoute = AppRoute(targetUrl)
                        IOTDelegate.appRoute?.appUrl = targetUrl
                        IOTDelegate.appUrl = targetUrl
                        
                        Log.e("Redirect302_Ktor", "✅ Updated IOTDelegate to target domain: $targetUrl")
                        Log.e("Redirect302_Ktor", "  IOTDelegate.appRoute base: ${IOTDelegate.appRoute}")
                    } catch (ex: Exception) {
                        Log.e("Redirect302_Ktor", "❌ Failed to update IOTDelegate routes: ${ex.message}")
                        // Prefs already hold the target domain at this point and are not rolled
                        // back; the last HTML response is returned.
                        break
                    }

                    // Use same client — just re-run authorized call
                    Log.e("Redirect302_Ktor", "Retrying request with target domain...")
                    Log.e("Redirect302_Ktor", "  Block will use: ${IOTDelegate.appRoute} (target domain: $targetUrl)")
                    // The re-run fetches a new token and runs the same block again.
                    response = this.authorizedClientCall(block)
                    // Trace: the default domain answers HTML with Location custom, so the domain
                    // swaps to custom and retries becomes 1. If custom answers HTML pointing to
                    // default, it swaps back and retries becomes 2, which ends the loop.
                    retries++
                    Log.e("Redirect302_Ktor", "Retry attempt $retries completed with status: ${response.status.value}")
                    
                    // Check if retry was successful and didn't still get 302
                    if (response.status != HttpStatusCode.Found) {
                        Log.e("Redirect302_Ktor", "✅ Retry succeeded with target domain - no longer receiving 302")
                    } else {
                        Log.e("Redirect302_Ktor", "⚠️  Retry still received 302 - will retry again if under max retries")
                    }
                } else {
                    Log.e("Redirect302_Ktor", "❌ Prefs validation FAILED - Expected: '$targetUrl', Got: '$verifiedActiveUrl'")
                    break
                }

            } else {
                Log.e("Redirect302_Ktor", "❌ No swap needed - target URL matches current active URL or is blank")
                Log.e("Redirect302_Ktor", "  targetUrl: '$targetUrl'")
                Log.e("Redirect302_Ktor", "  currentActiveUrl: '$currentUrl'")
                break
            }
        } else {
            Log.e("Redirect302_Ktor", "❌ 302 Found but no Location header present")
            break
        }
    }

    if (retries > 0) {
        Log.e("Redirect302_Ktor", "Redirect retry completed after $retries attempt(s), final status: ${response.status.value}")
    } else {
        Log.e("Redirect302_Ktor", "No redirects encountered - response status: ${response.status.value}")
    }

    // When the loop stopped early, this may still be the HTML page.
    return response
}


// =============================
// OAuth token fetcher
// =============================

suspend fun fetchFreshToken(): String = suspendCancellableCoroutine { cont ->
    if(Prefs.getString("loginuser")=="client") {
        // Taken when Prefs "loginuser" equals "client". Any other value, including an unset one,
        // takes the admin branch below.
        val portalUser = IOTDelegate.clientSdk.currentUser

        // Asks for a token for the current user's portal.
        IOTDelegate.clientSdk.getToken(portalUser.portalId,
            object : IAMTokenCallback {
                override fun onTokenFetchInitiated() {
                }
                override fun onTokenFetchComplete(token: IAMToken?) {
                    // The isActive guard resumes the coroutine at most once. A repeated callback,
                    // or one arriving after cancellation, does nothing, where a second resume
                    // would throw.
                    if (cont.isActive) {
                        // The token is stored in IOTDelegate before resuming, so code after the
                        // await sees it.
                        IOTDelegate.setTokenValue(token?.token)
                        cont.resume(token?.token ?: "")
                    }
                }
                override fun onTokenFetchFailed(errorCode: IAMErrorCodes?) {
                    // A failure resumes with an empty string instead of throwing, and the error
                    // code is dropped.
                    if (cont.isActive) cont.resume("")
                }
            })
    } else {
        // The admin branch uses the other SDK, whose callback is an abstract class, hence the
        // constructor call.
        IOTDelegate.iAmOauthSdk.getToken(object : com.zoho.accounts.zohoaccounts.IAMTokenCallback() {
            override fun onTokenFetchComplete(iamToken: com.zoho.accounts.zohoaccounts.IAMToken?) {
                if (cont.isActive) {
                    IOTDelegate.setTokenValue(iamToken?.token)
                    // Only this branch keeps the whole token object, as IOTDelegate.adminToken.
                    IOTDelegate.adminToken = iamToken!!
                    cont.resume(iamToken.token ?: "")
                }
            }
            override fun onTokenFetchFailed(errorCode: com.zoho.accounts.zohoaccounts.IAMErrorCodes?) {
                if (cont.isActive) cont.resume("")
            }
            override fun onTokenFetchInitiated() {}
        })
    }

}
