/*
 * Runnable demo of the host side. A rendezvous channel links the response server to a printer
 * coroutine, so each response is printed as it arrives. The finally block tears everything down in
 * an order that lets the printer finish first.
 */
package com.galbevio.hste.extension.talon.hawkscan

import com.galbevio.coroutines.AsyncJobScope
import com.galbevio.hste.extension.talon.HawkConfExtensions.redacted
import com.galbevio.hste.extension.talon.config.Config
import com.galbevio.hste.extension.talon.config.Config.toYaml
import com.galbevio.hste.extension.talon.config.ConfigResolverOptions
import com.galbevio.hste.extension.talon.hawkscan.api.ConfException
import com.galbevio.hste.extension.talon.hawkscan.api.ErrorCategory
import com.galbevio.nest.TalonMessages
import com.google.protobuf.TextFormat
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The host's side of the library: starts the scan-response and token servers, pushes a token and
 * sends a progress, an error and chunked URLs through [ScanResponder], printing what arrives.
 * Usage: LibraryExampleKt [config.yml] (the config is printed redacted, as YAML).
 */
fun main(args: Array<String>) {
    if (args.isNotEmpty()) {
        // Runs only with a config argument, and the parse may throw before any server starts.
        println(Config.parseGalbeVioYamlFiles(ConfigResolverOptions(args.toList())).redacted().toYaml())
    }
    // No capacity is given, so each send waits until the printer takes the message.
    val channel = Channel<TalonMessages.TalonScanResponse>()
    val scope = AsyncJobScope()
    val printer = scope.launch {
        for (r in channel) {
            // The stack trace is cut to its first line to keep the output short.
            val shown = if (!r.hasError()) r else r.toBuilder()
                .setError(r.error.toBuilder().setStackTrace(r.error.stackTrace.lineSequence().first() + " ...")).build()
            println("response: " + TextFormat.printer().shortDebugString(shown))
        }
    }
    val responseServer = TalonScanResponseServer(channel = channel, asyncScope = scope)
    val tokenServer = TokenReceiverServer({ println("token: $it") })
    // Each start returns the port it listens on, and the clients below connect to those ports.
    val responsePort = responseServer.start()
    val tokenPort = tokenServer.start()
    try {
        // use closes each client when its block ends, even after a failure.
        TokenPushClient(tokenPort).use { it.pushToken("example-token") }
        ScanResponseGrpcClient(responsePort).use { client ->
            val responder = ScanResponder(client)
            responder.sendScanResponse(ScanResponder.progressResponse(TalonMessages.ScanProgress.ProgressType.ACTIVE_SCAN, 50))
            responder.sendScanResponse(ScanResponder.errorResponse(
                ConfException("app.host is missing", category = ErrorCategory.CONFIG_VERIFY_LINTING_MISSING_PROP)))
            responder.sendUrlsChunked(listOf("http://localhost/a", "http://localhost/b", "http://localhost/c"), 2)
        }
    } finally {
        // Closing lets the printer's for loop end, and without it the join below would wait
        // forever.
        channel.close()
        runBlocking { printer.join() }
        // The servers stop only after every received response has been printed.
        responseServer.shutdown()
        tokenServer.shutdown()
    }
}
