package com.zoho.iot.ziotwebviewpoc.network

/**
 * Results arrive only through onResult; executeApiRequest returns nothing, so callers cannot wait
 * on it.
 */
interface ZIOTRepository {

    /**
     * Executes a fully-formed API request.
     *
     * @param method The HTTP method (e.g., POST, GET, PUT, DELETE).
     * @param url The fully qualified endpoint URL.
     * @param bodyJson The serialized JSON payload, if applicable.
     * @param onResult A callback triggered upon completion. Yields a success flag and the response body string.
     */
    fun executeApiRequest(
        method: String,
        url: String,
        bodyJson: String?,
        onResult: (isSuccess: Boolean, responseJson: String) -> Unit,
    )
}
