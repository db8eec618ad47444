package com.galbevio.hste.extension.talon.client

import com.galbevio.http.HttpClient

/**
 * Where and how GalbeVioApiClient reaches the platform: the API key, the URL API paths are
 * appended to, and the URL of the sign-in and token routes (the API URL unless given).
 */
data class GalbeVioApiClientConfig(
    val apiKey: String,
    val apiUrl: String,
    val authUrl: String = apiUrl,
    val autoRefresh: Boolean = true,
    val httpClient: HttpClient = GalbeVioApiClient.defaultHttpClient(),
)
