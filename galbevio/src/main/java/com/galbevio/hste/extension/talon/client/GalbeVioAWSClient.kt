/*
 * Fetches the bytes at a pre-authorized storage URL.
 */
package com.galbevio.hste.extension.talon.client

import com.galbevio.http.HttpClient
import java.io.InputStream

/**
 * Fetches hosted asset content from the storage URL the platform hands out; the URL carries its
 * own authorization, so no platform headers are sent.
 */
class GalbeVioAWSClient(private val httpClient: HttpClient) {

    /**
     * The whole body is held in memory, and a missing body gives an empty stream.
     */
    suspend fun download(url: String): InputStream =
        (httpClient.get(url, ::getRequestConfig) {}.bodyBytes ?: ByteArray(0)).inputStream()
}
