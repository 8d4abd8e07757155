/*
 * Builds one OkHttp client lazily and hands the same instance to every caller, so all requests
 * share its interceptor and connection pool.
 */
package com.zoho.iot.networkutils

import okhttp3.OkHttpClient

object IOTAPIClient {
    // Redirects are not followed, so that IOTTokenInterceptor sees a 302 sign-in page and turns it
    // into its JSON error.
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(IOTTokenInterceptor())
            .followRedirects(false)
            .build()
    }

    /** The app's OkHttp client: every request signed by [IOTTokenInterceptor]. */
    fun providesOkHttpClient(): OkHttpClient = client
}
