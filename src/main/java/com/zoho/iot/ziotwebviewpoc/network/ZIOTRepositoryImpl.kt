/*
 * Sends HTTP requests asynchronously through the OkHttp client that IOTAPIClient provides, and
 * reports each outcome through one callback as a success flag and a response string. A request is
 * built from the method name and an optional JSON body, then enqueued. OkHttp calls the callback
 * on its own worker thread, not on the caller's thread.
 */
package com.zoho.iot.ziotwebviewpoc.network

import com.zoho.iot.networkutils.IOTAPIClient
import com.zoho.iot.utils.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

private const val TAG = "ZIOT-NET"

class ZIOTRepositoryImpl : ZIOTRepository {

    private val okHttpClient: OkHttpClient = IOTAPIClient.providesOkHttpClient()

    override fun executeApiRequest(
        method: String,
        url: String,
        bodyJson: String?,
        onResult: (isSuccess: Boolean, responseJson: String) -> Unit,
    ) {
        Log.d(TAG, "[ZIOT-API] request started: $method $url")
        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
        val requestBody = bodyJson?.toRequestBody(mediaType)

        val requestBuilder = Request.Builder().url(url)
        // Method names are matched without regard to case, and an unrecognised method falls back
        // to GET. POST and PUT with a null body send an empty JSON-typed body, because OkHttp
        // requires a body for them. DELETE with a null body is sent without one.
        when (method.uppercase()) {
            "POST" -> requestBuilder.post(requestBody ?: "".toRequestBody(mediaType))
            "GET" -> requestBuilder.get()
            "PUT" -> requestBuilder.put(requestBody ?: "".toRequestBody(mediaType))
            "DELETE" -> if (requestBody != null) requestBuilder.delete(requestBody) else requestBuilder.delete()
            else -> requestBuilder.get()
        }
        val request = requestBuilder.build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "[ZIOT-API] request failure on $url: ${e.message}")
                // Transport failures become a JSON string with status 500. JSONObject.quote
                // escapes the message so the result stays valid JSON; a null message reads as
                // "Network request failed: null".
                onResult(false, "{\"status\": 500, \"message\": ${JSONObject.quote("Network request failed: ${e.message}")}}")
            }

            override fun onResponse(call: Call, response: Response) {
                val statusCode = response.code
                val isSuccessful = response.isSuccessful
                // string() reads and closes the body. A missing body becomes "{}", so callers
                // always receive a JSON string; a body cut off while it is read ends as a failure.
                val bodyString = try { response.body?.string() ?: "{}" } catch (e: IOException) { onFailure(call, e); return }
                Log.d(TAG, "[ZIOT-API] response code = $statusCode for $url")
                // isSuccessful covers codes 200 to 299. For any other code, the server's body is
                // passed on unchanged with a false flag.
                if (isSuccessful) {
                    onResult(true, bodyString)
                } else {
                    Log.e(TAG, "[ZIOT-API] response error $statusCode: $bodyString")
                    onResult(false, bodyString)
                }
            }
        })
    }
}
