/*
 * Small helpers shared by the scanner: port and URL assembly, the build version, an HTTP client, a
 * free loopback port and a scan error response.
 */
package com.galbevio.hawk

import com.galbevio.hste.extension.talon.client.BasicHttpClient
import com.galbevio.hste.extension.talon.client.GalbeVioApiClient
import com.galbevio.nest.TalonMessages
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI

object Utils {

    /**
     * The explicit port of the URI, else the default of its scheme (443 for https, 80 otherwise).
     */
    fun port(uri: URI): Int = if (uri.port != -1) uri.port else if (uri.scheme == "https") 443 else 80

    /**
     * ":port" when the port differs from the scheme default, else an empty string.
     */
    fun portPart(uri: URI): String {
        val default = if (uri.scheme == "https") 443 else 80
        return if (port(uri) == default) "" else ":${port(uri)}"
    }

    fun fullUrlPath(cleanHost: String, path: String): String =
        "${cleanHost.trimEnd('/')}/${path.trimStart('/')}"

    /**
     * Gives the literal text ${name}, because the backslash stops Kotlin from reading it as a
     * template.
     */
    fun shMacro(name: String): String = "\${$name}"

    /**
     * Reads Implementation-Version from the jar manifest, and gives "dev" when the class has no
     * such entry.
     */
    fun hawkScanVersion(): String = Utils::class.java.`package`?.implementationVersion ?: "dev"

    fun createHttpClient(): BasicHttpClient = BasicHttpClient(GalbeVioApiClient.defaultHttpClient())

    /**
     * The first port of the range that can be bound on the loopback address.
     */
    fun findTcpPort(first: Int, last: Int): Int {
        for (port in first..last) {
            try {
                // use closes the socket before the port is returned, so the caller can bind the
                // port next.
                ServerSocket(port, 1, InetAddress.getLoopbackAddress()).use { return port }
            } catch (_: Exception) {
            }
        }
        throw IllegalStateException("No free TCP port in $first..$last")
    }

    /**
     * Protobuf setters reject null, so a missing message becomes an empty string.
     */
    fun errorResponse(
        category: String,
        label: String,
        message: String?,
        stackTrace: String,
        helpUrls: Set<String>
    ): TalonMessages.TalonScanResponse = TalonMessages.TalonScanResponse.newBuilder().setError(
        TalonMessages.ScanError.newBuilder()
            .setCategory(category)
            .setLabel(label)
            .setMessage(message ?: "")
            .setStackTrace(stackTrace)
            .addAllHelpUrls(helpUrls)
    ).build()
}
