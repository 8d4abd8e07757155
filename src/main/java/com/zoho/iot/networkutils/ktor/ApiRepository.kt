/*
 * Makes the app's HTTP calls: a form-encoded subscribe through Retrofit on the shared OkHttp
 * client, and authorized JSON GETs through a Ktor client. authorizedGet turns each answer into a
 * Resource: success with the body for a 2xx status, the server's message otherwise, and
 * no-internet for an I/O failure.
 */
package com.zoho.iot.networkutils.ktor

import com.zoho.iot.networkutils.IOTAPIClient
import com.zoho.iot.networkutils.Resource
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import java.io.IOException
import javax.inject.Inject
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Url

/** The app's calls to its server. */
class ApiRepository @Inject constructor() {
    // Redirects are not followed: a signed-out 302 ends as a failed call, and the domain redirect
    // is handled by authorizedClientCallWithRedirectHandling.
    private val httpClient = HttpClient(OkHttp) { followRedirects = false }

    internal interface WmsService {
        @FormUrlEncoded
        @POST
        suspend fun subscribe(
            @HeaderMap headers: Map<String, String>,
            @Url url: String,
            @Field("pskey") pskey: String,
            @Field("opr") opr: String,
            @Field("service") service: String,
            @Field("scope") scope: String,
            @Field("type") type: String,
        ): Response<ResponseBody>
    }

    /** Subscribes [wmsConfig]'s key at [url] (WMS_PUB_SUB_URL/<key>/WMS_ENDPOINT). */
    suspend fun wmsSubscribe(
        headers: HashMap<String, String>,
        url: String,
        wmsConfig: WmsConfig,
        service: String,
        scope: String,
        type: String,
    ): Response<ResponseBody> =
        Retrofit.Builder()
            .baseUrl(url.toHttpUrl().resolve("/")!!)
            .client(IOTAPIClient.providesOkHttpClient())
            .build()
            .create(WmsService::class.java)
            .subscribe(headers, url, wmsConfig.pskey, wmsConfig.opr, service, scope, type)

    /**
     * GETs [path] (with its query) on the current domain as JSON. The URL is built inside the
     * request block, so a retry after a domain redirect goes to the new domain.
     */
    suspend fun authorizedGet(path: String): Resource<String> =
        try {
            val response = httpClient.authorizedClientCallWithRedirectHandling {
                // path is appended to APP_URL unchanged, so any query in it must already be
                // encoded, as matchingRecords does.
                url(AppRoute().APP_URL + path)
                header(HttpHeaders.Accept, "application/json")
            }
            val body = response.bodyAsText()
            // The body is read before the status check so that an error body can supply its
            // message.
            if (response.status.isSuccess()) {
                Resource.success(body)
            } else {
                // A body that is not JSON, or has no message, falls back to the status, so a 404
                // with an HTML body gives "HTTP 404".
                val message = runCatching { JSONObject(body).optString("message") }.getOrNull()
                Resource.error(if (message.isNullOrEmpty()) "HTTP ${response.status.value}" else message)
            }
        } catch (e: IOException) {
            // Only an IOException, such as a failed connection, becomes NO_INTERNET; other
            // exceptions propagate to the caller.
            Resource.noInternet(e.message)
        }
}
