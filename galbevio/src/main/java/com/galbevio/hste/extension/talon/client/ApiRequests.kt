/*
 * Per-method request settings and response parsers for the platform API. Each config function sets
 * only the response timeout on a builder, and each parser turns a response into a protobuf message
 * of the prototype's type.
 */
package com.galbevio.hste.extension.talon.client

import com.google.protobuf.Message
import com.galbevio.nest.json.Formatter
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse
import org.apache.hc.client5.http.config.RequestConfig
import org.apache.hc.core5.http.HttpStatus
import org.apache.hc.core5.util.Timeout

fun loginRequestConfig(builder: RequestConfig.Builder) {
    // Sign-in waits at most 30 seconds for an answer, while the other methods wait 60.
    builder.setResponseTimeout(Timeout.ofSeconds(30))
}

fun getRequestConfig(builder: RequestConfig.Builder) {
    builder.setResponseTimeout(Timeout.ofSeconds(60))
}

fun postRequestConfig(builder: RequestConfig.Builder) {
    builder.setResponseTimeout(Timeout.ofSeconds(60))
}

fun putRequestConfig(builder: RequestConfig.Builder) {
    builder.setResponseTimeout(Timeout.ofSeconds(60))
}

/**
 * The three parsers are identical, and the argument serves only as a prototype for the message
 * type.
 */
fun <T : Message> getResponseParser(resultBuilder: T): (SimpleHttpResponse) -> T = { parseResponse(it, resultBuilder) }

fun <T : Message> postResponseParser(resultBuilder: T): (SimpleHttpResponse) -> T = { parseResponse(it, resultBuilder) }

fun <T : Message> putResponseParser(resultBuilder: T): (SimpleHttpResponse) -> T = { parseResponse(it, resultBuilder) }

/**
 * The JSON answer merged into a message of the given type; an empty answer gives the type's
 * default instance.
 */
@Suppress("UNCHECKED_CAST")
private fun <T : Message> parseResponse(response: SimpleHttpResponse, prototype: T): T {
    val body = response.bodyText
    // Covers both a null body and an empty one.
    if (body.isNullOrEmpty()) return prototype.defaultInstanceForType as T
    val builder = prototype.newBuilderForType()
    Formatter.parser().merge(body, builder)
    return builder.build() as T
}

fun handleNotFound(response: SimpleHttpResponse, method: String, uri: String) {
    // Only 404 throws, and every other status returns normally.
    if (response.code == HttpStatus.SC_NOT_FOUND) {
        throw NoSuchElementException("Not found on the GalbeVio platform: $method $uri")
    }
}
