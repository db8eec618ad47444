/*
 * Fetches a URL's body as text, blocking the caller.
 */
package com.galbevio.hste.extension.talon.client

import com.galbevio.http.HttpClient
import kotlinx.coroutines.runBlocking

/**
 * Blocking reads of plain HTTP(S) resources, such as remote config files.
 */
class BasicHttpClient(val httpClient: HttpClient) {

    fun getStringBody(url: String): String = runBlocking {
        // A response without a body gives an empty string.
        httpClient.get(url, ::getRequestConfig) {}.bodyText ?: ""
    }
}
