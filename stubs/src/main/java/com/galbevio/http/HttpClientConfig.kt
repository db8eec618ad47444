// Stands in for the maker's HTTP client settings, written from their callers.
package com.galbevio.http

import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import org.apache.hc.client5.http.auth.Credentials
import org.apache.hc.core5.http.HttpHost

data class HttpClientConfig(
    val maxKeepAlive: Long = 60_000,
    val insecureSSL: Boolean = false,
    /** A response outside 2xx throws HttpResponseException. */
    val expectSuccessResponse: Boolean = true,
    val userAgent: String? = null,
    val proxyHost: HttpHost? = null,
    val proxyCreds: Credentials? = null,
    val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    /** Requests complete on this dispatcher. */
    val defaultDispatcher: CoroutineDispatcher = Dispatchers.IO,
    /** PEM file of extra CA certificates to trust (e.g. the outbound proxy's). */
    val rootCACertPath: String? = null,
    val trustStorePath: String? = null,
    val trustStoreType: String? = null,
    val trustStorePassword: String? = null,
) {
    companion object {
        /** A pool of [threads] daemon threads running at most [parallelism] tasks at once. */
        fun dispatcher(threads: Int, parallelism: Int): CoroutineDispatcher =
            Executors.newFixedThreadPool(threads) { r -> Thread(r, "http-client").apply { isDaemon = true } }
                .asCoroutineDispatcher()
                .limitedParallelism(parallelism)
    }
}
