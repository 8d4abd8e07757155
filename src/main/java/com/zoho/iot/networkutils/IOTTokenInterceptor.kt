package com.zoho.iot.networkutils

import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs
import com.zoho.accounts.zohoaccounts.IAMErrorCodes
import com.zoho.accounts.zohoaccounts.IAMOAuth2SDK
import com.zoho.accounts.zohoaccounts.IAMToken
import com.zoho.accounts.zohoaccounts.IAMTokenCallback
import com.zoho.iot.IOTDelegate
import com.zoho.iot.gobalNotification.global_banner_ui.CatchHtmlResponseEventController
import java.net.SocketTimeoutException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject

/**
 * Adds the OAuth header to each request, then turns some failures and HTML 302 replies into JSON
 * error responses, so the caller always gets a Response.
 */
class IOTTokenInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var oauthToken: String?
        val latch = CountDownLatch(1)
        val request: Request = chain.request()
        val builder: Request.Builder = request.newBuilder()
        // "admin" users get their token from IAMOAuth2SDK. All other users get it from the client
        // SDK, using the current user's portal.
        if(Prefs.getString("loginuser") == "admin"){
            oauthToken = IOTDelegate.tokenValue

            if (oauthToken.isNullOrEmpty()) {
                // Token not present -> call getToken and wait for callback
                IAMOAuth2SDK.getInstance(IOTDelegate.applicationContext())
                    .getToken(object : IAMTokenCallback() {
                        override fun onTokenFetchInitiated() {
                            // no-op
                        }

                        override fun onTokenFetchComplete(iamToken: IAMToken?) {
                            if (iamToken != null) {
                                // store into in-memory holders used by the interceptor/app
                                IOTDelegate.tokenValue = iamToken.token
                                IOTDelegate.setAdminToken(iamToken)
                                oauthToken = iamToken.token
                            }
                            latch.countDown()
                        }

                        override fun onTokenFetchFailed(errorCode: IAMErrorCodes?) {
                            latch.countDown()
                        }
                    })
                // This blocks the OkHttp call thread for up to 5 seconds. A timeout or interrupt
                // is ignored, and the code carries on to the re-read below.
                try {
                    // wait up to 5 seconds for the token
                    latch.await(5, TimeUnit.SECONDS)
                } catch (ignored: Exception) { }
            }

            // re-read tokenValue (may have been updated)
            oauthToken = IOTDelegate.tokenValue

            if (!oauthToken.isNullOrEmpty()) {
                builder.addHeader(
                    "Authorization",
                    "Zoho-oauthtoken $oauthToken"
                )
                builder.addHeader("X-AccessFrom", "Android")
                // header() replaces any existing Accept-Encoding, so only one value is sent.
                builder.header("Accept-Encoding", "gzip")
            }
        }else{
            val sdkInstance=IOTDelegate.clientSdk

            // With no current user, no auth headers are added and the request is sent unsigned.
            if(sdkInstance.currentUser!=null){
                oauthToken = IOTDelegate.tokenValue

                if (oauthToken.isNullOrEmpty()) {
                    // Token not present -> call getToken and wait for callback
                    sdkInstance.getToken(sdkInstance.currentUser.portalId,object : com.zoho.accounts.clientframework.IAMTokenCallback{
                        override fun onTokenFetchInitiated() {
                            // no-op
                        }

                        override fun onTokenFetchComplete(iamToken: com.zoho.accounts.clientframework.IAMToken?) {
                            if (iamToken != null) {
                                // store into in-memory holders used by the interceptor/app
                                IOTDelegate.tokenValue = iamToken.token
                                oauthToken=iamToken.token
                            }
                            latch.countDown()
                        }

                        override fun onTokenFetchFailed(errorCode: com.zoho.accounts.clientframework.IAMErrorCodes?) {
                            latch.countDown()
                        }
                    })
                    try {
                        // wait up to 5 seconds for the token
                        latch.await(5, TimeUnit.SECONDS)
                    } catch (ignored: Exception) { }
                }
                // re-read tokenValue (may have been updated)
                oauthToken = IOTDelegate.tokenValue

                if (!oauthToken.isNullOrEmpty()) {
                    builder.addHeader(
                        "Authorization",
                        "Zoho-oauthtoken $oauthToken"
                    )
                    builder.addHeader("X-AccessFrom", "Android")
                    builder.header("Accept-Encoding", "gzip")
                }
            }

        }




        var response: Response
        try {

            response = chain.proceed(builder.build())

            // Only a 302 is checked. The event fires for every 302 and again when the body is
            // HTML.
            if (response.code == 302) {
                CatchHtmlResponseEventController.sendEvent("")
                if (isHtmlResponse(response)) {
                    CatchHtmlResponseEventController.sendEvent("")
                    val map: MutableMap<String, String> = HashMap()
                    map["status"] = "error"
                    map["message"] = "Html Response Occured"
                    // The JSON "code" is 403 while the HTTP status is 504, so callers must read
                    // the body to tell the cases apart.
                    map["code"] = "403"

                    // Create a response body from the response map with a message
                    val jsonResponse = Gson().toJson(map)
                    val responseBody = jsonResponse.toResponseBody("application/json; charset=utf-8".toMediaType())

                    // The HTML page is replaced, so its body and connection are released first.
                    response.close()
// Create a custom Response with a status of 504 (Gateway Timeout) and the JSON response body
                    response = Response.Builder()
                        .request(request)
                        .protocol(Protocol.HTTP_1_1)
                        .code(504) // Change the status to 504 (Gateway Timeout)
                        .message("Html Response Occured") // Set the status message
                        .body(responseBody) // Set the response body
                        .build()

                }
            }
        } catch (e: SocketTimeoutException) {
            // This handler must stay above the catch for Exception, since SocketTimeoutException
            // is a subclass of it. The body says 408 while the status is 504.
            val map: MutableMap<String, String> = HashMap()
            map["status"] = "error"
            map["message"] = "Socket Timeout"
            map["code"] = "408"

            // Create a response body from the response map with a message
            val jsonResponse = Gson().toJson(map)
            val responseBody = jsonResponse.toResponseBody("application/json; charset=utf-8".toMediaType())

// Create a custom Response with a status of 504 (Gateway Timeout) and the JSON response body
            response = Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .code(504) // Change the status to 504 (Gateway Timeout)
                .message("Socket Timeout") // Set the status message
                .body(responseBody) // Set the response body
                .build()

            val errorObject = JSONObject()
            errorObject.put("HTTP ERROR", "FALSE")
            errorObject.put("MESSAGE", e.message)
        } catch (e: Exception) {
            // Any other failure, such as DNS or connection errors, becomes a synthetic 400 instead
            // of an exception, so callers never see the original exception.
            val map: MutableMap<String, String> = HashMap()
            map["status"] = "error"
            map["message"] = "Unable to reach the server. Please check your internet connection."
            map["code"] = "408"

            // Create a response body from the response map with a message
            val jsonResponse = Gson().toJson(map)
            val responseBody = jsonResponse.toResponseBody("application/json; charset=utf-8".toMediaType())

// Create a custom Response with a status of 400 (Bad Request) and the JSON response body
            response = Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .code(400) // Change the status to 400 (Bad Request)
                .message("Error Occurred") // Set the status message
                .body(responseBody) // Set the response body
                .build()


            val errorObject = JSONObject()
            errorObject.put("HTTP ERROR", "FALSE")
            errorObject.put("MESSAGE", e.message)

        }
        // Synthetic responses carry no Content-Encoding, so they skip the gzip step.
        val contentEncoding = response.header("Content-Encoding")
        if (contentEncoding != null && contentEncoding.equals(
                "gzip",
                ignoreCase = true
            )
        ) try {
            // Because Accept-Encoding is set by hand, OkHttp no longer decompresses for us, so
            // gzip bodies are inflated here. The whole body is read into memory as bytes, so
            // binary content stays intact, and Content-Encoding is removed so nothing decodes it a
            // second time.
            val gzip = GZIPInputStream(response.body!!.byteStream())
            val bytes = gzip.use { it.readBytes() }
            val contentType: MediaType? = response.body!!.contentType()
            return response.newBuilder()
                .body(bytes.toResponseBody(contentType))
                .removeHeader("Content-Encoding")
                .build()
        } catch (e: Exception) {
            // If inflating fails, the spent body is not handed on: the call ends as a synthetic 400,
            // as a failed request does.
            response.close()
            val jsonResponse = Gson().toJson(mapOf("status" to "error", "message" to "Unable to read the response.", "code" to "400"))
            return Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(400).message("Error Occurred")
                .body(jsonResponse.toResponseBody("application/json; charset=utf-8".toMediaType())).build()
        }
        return response
    }

}

// Treats a response whose Content-Type is text/html as an HTML page instead of API data
fun isHtmlResponse(response: Response): Boolean {
    // A substring match, so "text/html; charset=utf-8" also counts as HTML.
    val contentType = response.header("Content-Type")
    return contentType != null && contentType.contains("text/html", ignoreCase = true)
}
