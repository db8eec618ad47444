// Stands in for the maker's asynchronous HTTP client (Apache HttpClient 5), written from its callers.
package com.galbevio.http

import org.apache.hc.client5.http.async.methods.SimpleHttpResponse
import org.apache.hc.client5.http.async.methods.SimpleRequestBuilder
import org.apache.hc.client5.http.config.RequestConfig

interface HttpClient {
    val config: HttpClientConfig

    suspend fun get(url: String, requestConfig: (RequestConfig.Builder) -> Unit = {}, block: (SimpleRequestBuilder) -> Unit = {}): SimpleHttpResponse

    suspend fun post(url: String, requestConfig: (RequestConfig.Builder) -> Unit = {}, block: (SimpleRequestBuilder) -> Unit = {}): SimpleHttpResponse

    suspend fun put(url: String, requestConfig: (RequestConfig.Builder) -> Unit = {}, block: (SimpleRequestBuilder) -> Unit = {}): SimpleHttpResponse

    fun stop()
}
