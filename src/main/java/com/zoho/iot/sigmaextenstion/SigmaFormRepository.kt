/*
 * Fetches one sigma extension by id on the IO dispatcher through ApiRepository's authorized GET. A
 * successful body is parsed with Gson into SigmaExtensionDetails; no-internet and error results
 * pass on with their messages.
 */
package com.zoho.iot.sigmaextenstion

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName
import com.zoho.iot.networkutils.Resource
import com.zoho.iot.networkutils.ktor.ApiRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The backend's answer for one sigma extension. */
data class SigmaExtensionDetails(
    @SerializedName("sigma_extensions") val sigmaExtension: SigmaExtensionData? = null,
)

/** Sigma extension details from the backend, through the app's authorized JSON GET. */
object SigmaFormRepository {
    /**
     * Created on first use and shared by every later call.
     */
    private val apiRepository by lazy { ApiRepository() }

    suspend fun getSigmaExtensionDetails(id: String): Resource<SigmaExtensionDetails> =
        withContext(Dispatchers.IO) {
            val result = apiRepository.authorizedGet("/api/v1/sigma_extensions/$id")
            // The when is the block's value, so it must cover every Resource.Status.
            when (result.status) {
                Resource.Status.SUCCESS -> try {
                    Resource.success(Gson().fromJson(result.data, SigmaExtensionDetails::class.java))
                } catch (e: JsonParseException) {
                    Resource.error(e.message)
                }
                Resource.Status.NO_INTERNET -> Resource.noInternet(result.errorMessage)
                Resource.Status.ERROR -> Resource.error(result.errorMessage)
            }
        }
}
