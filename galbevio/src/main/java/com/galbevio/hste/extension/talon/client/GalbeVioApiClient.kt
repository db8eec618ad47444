/*
 * Wraps a shared HTTP client to call a JSON API with a JWT bearer token and to log in or refresh
 * that token against a separate auth URL. `start` obtains or seeds the token and schedules a timer
 * that re-checks it every few seconds, while `startPassive` only seeds it. `getTyped`, `postTyped`
 * and `putTyped` build the API URL, add JSON and auth headers through `defaultAuthHeaders`, pass
 * the response to `handleNotFound` and then to a caller-supplied parser. All of them share
 * `jwtToken`, which an attached `jwtTokenProvider` can override when it returns a non-empty token.
 * `stop` cancels the timer and stops the shared HTTP client.
 */
package com.galbevio.hste.extension.talon.client

import com.google.protobuf.GeneratedMessageV3
import com.google.protobuf.Message
import com.google.protobuf.util.JsonFormat
import com.nimbusds.jwt.SignedJWT
import com.galbevio.hawk.Utils
import com.galbevio.http.HttpClient
import com.galbevio.http.HttpClientConfig
import com.galbevio.http.HttpClientImpl
import com.galbevio.nest.Auth.JWT
import com.galbevio.nest.HawkScanMessages
import com.galbevio.nest.json.Formatter
import java.net.URI
import java.time.Duration
import java.time.Instant
import java.util.Timer
import kotlin.concurrent.timer
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse
import org.apache.hc.client5.http.async.methods.SimpleRequestBuilder
import org.apache.hc.client5.http.auth.Credentials
import org.apache.hc.client5.http.auth.NTCredentials
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials
import org.apache.hc.client5.http.config.RequestConfig
import org.apache.hc.core5.http.ContentType
import org.apache.hc.core5.http.HttpHost
import org.apache.logging.log4j.LogManager

class GalbeVioApiClient(private val config: GalbeVioApiClientConfig) {

    companion object {
        private val logger = LogManager.getLogger(GalbeVioApiClient::class.java)

        /**
         * Timer period in seconds. Each tick only checks expiry, and a network fetch happens only
         * inside the refresh threshold.
         */
        const val TOKEN_REFRESH_SEC = 3

        // Threshold in seconds before token expiration to trigger refresh (5 minutes)
        const val TOKEN_REFRESH_THRESHOLD_SEC: Long = 5 * 60

        // Only log error if this many consecutive failures occur.
        const val MAX_REFRESH_FAILURES_BEFORE_ERROR = 10

        const val AUTH_URI = "/api/login"
        const val REFRESH_URL = "/api/token"

        fun userAgent(): String {
            return "GalbeVio HawkAgent/${Utils.hawkScanVersion()}"
        }

        fun hostPort(uriString: String): Pair<String, Int> {
            val uri = URI.create(uriString)
            return Pair(uri.host, Utils.port(uri))
        }

        /**
         * The scheme must match "NTLM" exactly to get NT credentials, with the proxy host as
         * workstation and the realm as domain. Any other scheme, including an empty one, falls
         * back to plain username and password.
         */
        fun credentials(credentials: HawkScanMessages.ProxyCredentials, proxyHost: String): Credentials {
            return when (credentials.scheme) {
                "NTLM" -> {
                    NTCredentials(
                        credentials.username,
                        credentials.password.toCharArray(),
                        proxyHost,
                        credentials.realm
                    )
                }

                else ->
                    UsernamePasswordCredentials(
                        credentials.username,
                        credentials.password.toCharArray()
                    )
            }
        }

        fun defaultHttpClient(
            maxKeepAlive: Long = 60_000,
            insecureSSL: Boolean = false,
            expectSuccessResponse: Boolean = true,
            dispatcher: CoroutineDispatcher = Dispatchers.IO,
            httpDispatcher: CoroutineDispatcher = HttpClientConfig.dispatcher(1, 1),
            outBoundProxy: HawkScanMessages.Proxy? = null,
            trustStorePath: String? = null,
            trustStoreType: String? = null,
            trustStorePassword: String? = null,
        ): HttpClient {
            // An absent or empty proxy host means no proxy at all, and then no proxy credentials
            // are built either.
            val proxyHostPort =
                outBoundProxy?.host?.let { if (it.isNotEmpty()) hostPort(it) else null }
            val proxyCreds =
                outBoundProxy?.credentials?.let {
                    // Credentials are built only when a username is set and a proxy host was
                    // parsed, so a proxy with no username connects without authentication.
                    if (!it.username.isNullOrEmpty() && proxyHostPort != null)
                        credentials(
                            it,
                            proxyHostPort.first
                        )
                    else null
                }

            return HttpClientImpl(
                HttpClientConfig(
                    maxKeepAlive = maxKeepAlive,
                    insecureSSL = insecureSSL,
                    expectSuccessResponse = expectSuccessResponse,
                    userAgent = userAgent(),
                    proxyHost = proxyHostPort?.let { HttpHost(it.first, it.second) },
                    proxyCreds = proxyCreds,
                    dispatcher = dispatcher,
                    defaultDispatcher = httpDispatcher,
                    rootCACertPath = outBoundProxy?.rootCACertPath,
                    trustStorePath = trustStorePath,
                    trustStoreType = trustStoreType,
                    trustStorePassword = trustStorePassword
                )
            )
        }
    }

    val httpClient = config.httpClient
    /**
     * Taken from the injected client's config, so callers run on the same dispatcher as the HTTP
     * layer.
     */
    val dispatcher = httpClient.config.dispatcher
    val jwtToken: AtomicRef<String> = atomic("")  // Initialize as empty String
    var tokenTimer: Timer? = null
    var jwtTokenProvider: JwtTokenProvider? = null
    /**
     * Counted only when no provider is attached. Provider-mode failures go to `onRefreshFailed`
     * instead.
     */
    private val consecutiveRefreshFailures = atomic(0)

    /**
     * Read once and reused for every X-SH-Source header.
     */
    private val hawkscanVersion = Utils.hawkScanVersion()

    fun buildApiURL(uri: String): String {
        // Plain concatenation with no separator added, so a relative uri such as "/items" must
        // carry its own leading slash.
        return "${config.apiUrl}$uri"
    }

    fun start(jwt: JWT? = null) {
        // A supplied token is seeded first, so the next call only refreshes if it is near expiry.
        // With no token and an empty `jwtToken`, it logs in with the API key.
        jwt?.let { jwtToken.getAndSet(it.token) };
        // Called outside any try, so a login failure here is thrown to the caller of `start` and
        // no timer is created.
        refreshToken()
        // Unnamed, non-daemon timer with a first delay of 3000 ms and a period of 3 × 1000 = 3000
        // ms.
        tokenTimer = timer(null, false, 3000, TOKEN_REFRESH_SEC * 1000L) {
            try {
                refreshToken()
                if (jwtTokenProvider != null) {
                    // The provider is notified on every tick, even when `refreshToken` decided no
                    // fetch was needed and the value is unchanged.
                    jwtTokenProvider?.onTokenRefreshed(jwtToken.value)
                } else {
                    // Scanner mode refresh succeeded - reset failure counter
                    consecutiveRefreshFailures.value = 0
                }
            } catch (e: Exception) {
                if (jwtTokenProvider != null) {
                    jwtTokenProvider?.onRefreshFailed(e)
                } else {
                    // Scanner mode refresh failure - track consecutive failures
                    val failures = consecutiveRefreshFailures.incrementAndGet()
                    // With the limit of 10, attempts 1 through 9 log a warning and the 10th and
                    // later log an error, until a success resets the count.
                    if (failures >= MAX_REFRESH_FAILURES_BEFORE_ERROR) {
                        logger.error("JWT refresh has failed $failures consecutive times - scan may lose platform connectivity", e)
                    } else {
                        logger.warn("JWT refresh failed (attempt $failures), will retry", e)
                    }
                }
            }
        }
    }

    fun startPassive(jwt: JWT) {
        // Seeds the token without a timer, so it is never refreshed automatically, and `stop` only
        // stops the HTTP client.
        jwtToken.getAndSet(jwt.token)
    }

    fun stop() {
        tokenTimer?.cancel()
        httpClient.stop()
    }

    private fun isJWTReadyForRefresh(bufferSec: Long = TOKEN_REFRESH_THRESHOLD_SEC): Boolean {
        // No token yet always counts as due, which makes the first refresh a login.
        if (jwtToken.value.isEmpty()) {
            return true
        }

        val expiresAt = SignedJWT.parse(jwtToken.value).jwtClaimsSet.expirationTime.toInstant()
        // A token expiring in 4 minutes is due, because now plus 300 s is already past expiry. One
        // expiring in 10 minutes is not. A token that fails to parse throws here.
        return Instant.now().plus(Duration.ofSeconds(bufferSec)).isAfter(expiresAt)
    }

    /**
     * The default is evaluated on each call, so a plain `refreshToken()` fetches only when the
     * token is empty or near expiry.
     */
    private fun refreshToken(force: Boolean = isJWTReadyForRefresh()) {
        if (force) {
            logger.info("Refreshing GalbeVio JWT token")
            jwtToken.getAndSet(getJwtTokenString())
        } else {
            logger.debug("JWT token doesn't need refresh yet")
        }
    }

    private fun getJwtTokenString(): String {
        return getJwtTokenObj().token
    }

    fun getJwtTokenObj(hawkInit: Boolean = false): JWT {
        // Blocks the calling thread, such as the timer thread, until the request finishes.
        val jwtResponseString = runBlocking {
            // A held token goes to the refresh endpoint. Without one, it goes to the login
            // endpoint, and the query parameter is added only when `hawkInit` is true.
            val url = if (jwtToken.value.isNotEmpty()) {
                "${config.authUrl}${REFRESH_URL}"
            } else {
                if (hawkInit) {
                    "${config.authUrl}${AUTH_URI}?hawkInit=$hawkInit"
                } else {
                    "${config.authUrl}${AUTH_URI}"
                }
            }
            try {
                val response = httpClient.get(url, ::loginRequestConfig) {
                    // Mirrors the URL choice: the API key authenticates a login and the current
                    // bearer token authenticates a refresh.
                    if (jwtToken.value.isEmpty()) {
                        it.addHeader("X-ApiKey", config.apiKey)
                    } else {
                        it.addHeader("Authorization", "Bearer ${jwtToken.value}")
                    }
                    HttpClientImpl.acceptJson(it)
                }
                response.bodyText
            } catch (e: Exception) {
                // Every request failure is rethrown as `TokenRefreshException`, which the timer
                // catches and counts.
                throw TokenRefreshException("Token refresh failed: ${e.message}", e)
            }
        }
        // Explicitly check if body is null or empty to prevent parsing errors
        if (jwtResponseString.isNullOrEmpty()) {
            throw TokenRefreshException("Token refresh failed: empty response body")
        }
        // The JSON body is merged into a fresh builder, so fields missing from the response stay
        // at their protobuf defaults.
        return JWT.newBuilder().let {
            Formatter.parser().merge(jwtResponseString, it)
            it.build()
        }
    }

    // In this method the path should always be relative and will be prefixed by the configured API URL
    suspend fun <T> getTyped(
        uri: String,
        httpRequestConfig: (RequestConfig.Builder) -> Unit,
        block: (SimpleHttpResponse) -> T
    ): T {
        val response = httpClient.get(
            buildApiURL(uri),
            httpRequestConfig
        ) {
            HttpClientImpl.acceptJson(it)
            it.defaultAuthHeaders()
        }
        // Runs before the parser, so the parser sees only responses that passed this check.
        handleNotFound(response, "GET", uri)
        return block(response)
    }

    // In this method the path should always be relative and will be prefixed by the configured API URL
    suspend inline fun <reified T : GeneratedMessageV3> get(uri: String, resultBuilder: T): T {
        // The reified type lets the response parser be built for the concrete message type of
        // `resultBuilder`.
        return getTyped(uri, ::getRequestConfig, getResponseParser(resultBuilder))
    }

    // In this method the path should always be relative and will be prefixed by the configured API URL
    suspend fun <T> postTyped(
        uri: String,
        postBody: Message,
        httpRequestConfig: (RequestConfig.Builder) -> Unit,
        block: (SimpleHttpResponse) -> T
    ): T {
        val response = httpClient.post(
            buildApiURL(uri),
            httpRequestConfig
        ) {
            HttpClientImpl.acceptJson(it)
            it.defaultAuthHeaders()
            it.setBody(
                JsonFormat.printer().omittingInsignificantWhitespace()
                    .print(postBody), ContentType.APPLICATION_JSON
            )
        }
        handleNotFound(response, "POST", uri)
        return block(response)
    }

    // In this method the path should always be relative and will be prefixed by the configured API URL
    suspend inline fun <reified T : GeneratedMessageV3> post(
        uri: String,
        postBody: Message,
        resultBuilder: T
    ): T {
        return postTyped(uri, postBody, ::postRequestConfig, postResponseParser(resultBuilder))
    }

    // In this method the path should always be relative and will be prefixed by the configured API URL
    suspend fun <T> putTyped(
        uri: String,
        putBody: Message,
        block: (SimpleHttpResponse) -> T
    ): T {
        // Unlike GET and POST, the request config here is fixed to `putRequestConfig` and cannot
        // be chosen by the caller.
        val response = httpClient.put(buildApiURL(uri), ::putRequestConfig) {
            HttpClientImpl.acceptJson(it)
            it.defaultAuthHeaders()
            it.setBody(
                JsonFormat.printer().omittingInsignificantWhitespace()
                    .print(putBody), ContentType.APPLICATION_JSON
            )
        }
        handleNotFound(response, "PUT", uri)
        return block(response)
    }

    // In this method the path should always be relative and will be prefixed by the configured API URL
    suspend inline fun <reified T : GeneratedMessageV3> put(
        uri: String,
        putBody: Message,
        resultBuilder: T
    ): T {
        return putTyped(uri, putBody, putResponseParser(resultBuilder))
    }

    fun SimpleRequestBuilder.defaultAuthHeaders() {
        // Get current token - either from provider or internal jwtToken
        // Fall back to jwtToken if provider returns an empty string
        val providerToken = jwtTokenProvider?.getToken()
        // The effective token is empty only when both the provider token and `jwtToken` are empty.
        val effectiveToken = providerToken?.takeIf { it.isNotEmpty() } ?: jwtToken.value

        if (effectiveToken.isEmpty()) {
            // Log when auth headers are being built with no valid token
            logger.warn("defaultAuthHeaders: token is empty (providerToken='$providerToken', jwtToken='${jwtToken.value.take(20)}...', apiKey='${if (config.apiKey.isEmpty()) "" else "<set>"}'), triggering refreshToken()")
            // Because `jwtToken` is empty at this point, the default check always forces a login
            // with the API key. A failure throws out of the request builder and aborts the
            // request.
            refreshToken()
        }

        // Re-fetch after potential refresh
        val freshProviderToken = jwtTokenProvider?.getToken()
        // Read again so the header carries the token just obtained, or still prefers a provider
        // token that has appeared meanwhile.
        val currentToken = freshProviderToken?.takeIf { it.isNotEmpty() } ?: jwtToken.value

        addHeader("Authorization", "Bearer $currentToken")
        addHeader("X-SH-Source", "HawkScan-$hawkscanVersion")
    }

    fun assetManagerClient(): AssetManagerClient {
        return AssetManagerClient(this, GalbeVioAWSClient(httpClient))
    }
}
