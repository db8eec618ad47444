// Stands in for the maker's asynchronous HTTP client on Apache HttpClient 5, written from its callers.
package com.galbevio.http

import java.io.File
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.SSLContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.apache.hc.client5.http.HttpResponseException
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse
import org.apache.hc.client5.http.async.methods.SimpleRequestBuilder
import org.apache.hc.client5.http.auth.AuthScope
import org.apache.hc.client5.http.config.RequestConfig
import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient
import org.apache.hc.client5.http.impl.async.HttpAsyncClients
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider
import org.apache.hc.client5.http.impl.nio.PoolingAsyncClientConnectionManagerBuilder
import org.apache.hc.client5.http.ssl.ClientTlsStrategyBuilder
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier
import org.apache.hc.core5.concurrent.FutureCallback
import org.apache.hc.core5.io.CloseMode
import org.apache.hc.core5.ssl.SSLContextBuilder
import org.apache.hc.core5.util.TimeValue

class HttpClientImpl(override val config: HttpClientConfig) : HttpClient {

    companion object {
        fun acceptJson(builder: SimpleRequestBuilder) {
            builder.addHeader("Accept", "application/json")
        }
    }

    private val client: CloseableHttpAsyncClient = HttpAsyncClients.custom().apply {
        config.userAgent?.let { setUserAgent(it) }
        config.proxyHost?.let { proxy ->
            setProxy(proxy)
            config.proxyCreds?.let { setDefaultCredentialsProvider(BasicCredentialsProvider().apply { setCredentials(AuthScope(proxy), it) }) }
        }
        setKeepAliveStrategy { _, _ -> TimeValue.ofMilliseconds(config.maxKeepAlive) }
        sslContext()?.let { ctx ->
            val tls = ClientTlsStrategyBuilder.create().setSslContext(ctx)
            if (config.insecureSSL) tls.setHostnameVerifier(NoopHostnameVerifier.INSTANCE)
            setConnectionManager(PoolingAsyncClientConnectionManagerBuilder.create().setTlsStrategy(tls.build()).build())
        }
    }.build().also { it.start() }

    /** Null when the JVM's default trust applies. */
    private fun sslContext(): SSLContext? {
        if (config.insecureSSL) return SSLContextBuilder.create().loadTrustMaterial { _, _ -> true }.build()
        val storePath = config.trustStorePath?.ifEmpty { null }
        val caPath = config.rootCACertPath?.ifEmpty { null }
        if (storePath == null && caPath == null) return null
        val store = KeyStore.getInstance(config.trustStoreType?.ifEmpty { null } ?: KeyStore.getDefaultType())
        val password = config.trustStorePassword?.toCharArray()
        if (storePath != null) File(storePath).inputStream().use { store.load(it, password) } else store.load(null, null)
        caPath?.let { path ->
            File(path).inputStream().use { input ->
                CertificateFactory.getInstance("X.509").generateCertificates(input)
                    .forEachIndexed { i, cert -> store.setCertificateEntry("root-ca-$i", cert) }
            }
        }
        return SSLContextBuilder.create().loadTrustMaterial(store, null).build()
    }

    override suspend fun get(url: String, requestConfig: (RequestConfig.Builder) -> Unit, block: (SimpleRequestBuilder) -> Unit) =
        execute(SimpleRequestBuilder.get(url), requestConfig, block)

    override suspend fun post(url: String, requestConfig: (RequestConfig.Builder) -> Unit, block: (SimpleRequestBuilder) -> Unit) =
        execute(SimpleRequestBuilder.post(url), requestConfig, block)

    override suspend fun put(url: String, requestConfig: (RequestConfig.Builder) -> Unit, block: (SimpleRequestBuilder) -> Unit) =
        execute(SimpleRequestBuilder.put(url), requestConfig, block)

    private suspend fun execute(
        builder: SimpleRequestBuilder,
        requestConfig: (RequestConfig.Builder) -> Unit,
        block: (SimpleRequestBuilder) -> Unit
    ): SimpleHttpResponse {
        builder.setRequestConfig(RequestConfig.custom().also(requestConfig).build())
        block(builder)
        val request = builder.build()
        val response = withContext(config.defaultDispatcher) {
            suspendCancellableCoroutine { cont ->
                val future = client.execute(request, object : FutureCallback<SimpleHttpResponse> {
                    override fun completed(result: SimpleHttpResponse) = cont.resume(result)
                    override fun failed(ex: Exception) = cont.resumeWithException(ex)
                    override fun cancelled() { cont.cancel() }
                })
                cont.invokeOnCancellation { future.cancel(true) }
            }
        }
        if (config.expectSuccessResponse && response.code !in 200..299) {
            throw HttpResponseException(response.code, "${request.method} ${request.uri}: ${response.reasonPhrase}")
        }
        return response
    }

    override fun stop() {
        client.close(CloseMode.GRACEFUL)
    }
}
