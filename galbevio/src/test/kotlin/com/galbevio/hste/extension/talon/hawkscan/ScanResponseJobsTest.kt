/*
 * Runs the scan-response gRPC path on loopback. `ScanResponder` sends messages through
 * `ScanResponseGrpcClient` to a `TalonScanResponseServer`, which puts each one into a `Channel`.
 * After shutdown the test drains the channel and expects exactly what was sent, in order, each
 * stamped with this process's id. It also pushes a token from `TokenPushClient` to the callback of
 * a `TokenReceiverServer`. A hand-built Netty server that fails the first calls times the retries
 * of a failing send and shows that the send gives up without stopping later ones.
 */
package com.galbevio.hste.extension.talon.hawkscan

import com.galbevio.coroutines.AsyncJobScope
import com.galbevio.hste.extension.talon.grpc.GrpcServerLoggingInterceptor
import com.galbevio.hste.extension.talon.hawkscan.api.AuthConfigException
import com.galbevio.hste.extension.talon.hawkscan.api.ConfException
import com.galbevio.hste.extension.talon.hawkscan.api.ErrorCategory
import com.galbevio.nest.TalonMessages.AlertsCompact
import com.galbevio.nest.TalonMessages.ScanControl
import com.galbevio.nest.TalonMessages.ScanProgress
import com.galbevio.nest.TalonMessages.TalonScanResponse
import com.galbevio.nest.TalonScanResponseServiceGrpc
import com.google.protobuf.Empty
import io.grpc.Status
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import io.grpc.stub.StreamObserver
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.channels.Channel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ScanResponseJobsTest {

    private val pid = ProcessHandle.current().pid()

    @Test
    fun `responses reach the server channel whole and in order, a pushed token reaches the callback`() {
        // Unlimited capacity means handing over a response never waits for a reader, and
        // `tryReceive` after shutdown finds every message.
        val channel = Channel<TalonScanResponse>(Channel.UNLIMITED)
        // A port of the range already taken is skipped.
        val busy = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val server = TalonScanResponseServer(busy.localPort..busy.localPort + 20, channel, AsyncJobScope())
        // `start` runs inside `use`, so the first port of the range is still bound while the
        // server picks its port; the assertion requires one of the next 20.
        val port = busy.use { server.start() }
        assertTrue(port in busy.localPort + 1..busy.localPort + 20, "port $port")
        // An error with a cause, so the label, help URLs and the "Caused by" part of the stack
        // trace can all be checked.
        val auth = AuthConfigException("login failed", IllegalStateException("401 from /login"))
        val sent = listOf(
            ScanResponder.controlResponse(ScanControl.ControlType.COMPLETE, "dev", "scan-1").toBuilder().setPid(1).build(),
            ScanResponder.progressResponse(ScanProgress.ProgressType.ACTIVE_SCAN, 42, ScanProgress.Status.COMPLETE, "dev"),
            ScanResponder.missingParamsResponse(listOf("userId")),
            ScanResponder.preflightWarningsResponse(setOf("X-RateLimit"), setOf("cf-ray"), listOf("app.js"), 1, 2, 3L),
            ScanResponder.alertsResponse(AlertsCompact.getDefaultInstance()),
            ScanResponder.errorResponse(auth, "dev"),
            ScanResponder.errorResponse(ConfException("bad")),
        )
        // The test counts on every send having reached the channel once the client is closed and
        // the server shut down.
        ScanResponseGrpcClient(port).use { client ->
            val responder = ScanResponder(client)
            sent.forEach { responder.sendScanResponse(it) }
            responder.sendUrlsChunked((1..5).map { "http://localhost/$it" }, 2)
        }
        server.shutdown()
        // `tryReceive` never suspends; the sequence ends at the first empty poll.
        val got = generateSequence { channel.tryReceive().getOrNull() }.toList()

        val urls = listOf(listOf(1, 2), listOf(3, 4), listOf(5)).map { c -> ScanResponder.urlsResponse(c.map { "http://localhost/$it" }) }
        // The expected list is the sent messages followed by the URL chunks, each with its pid
        // replaced by this process's id.
        assertEquals((sent + urls).map { it.toBuilder().setPid(pid).build() }, got)
        val error = got[5].error
        // Given profile "dev", an `AuthConfigException` maps to the authentication category, its
        // label, message, help URLs and the profile name.
        assertEquals(listOf(ErrorCategory.CONFIG_VERIFY_AUTHENTICATION, "Authentication Configuration Error", "login failed", auth.helpUrls().toList(), "dev"),
            listOf(error.category, error.label, error.message, error.helpUrlsList, got[5].profileName))
        // The trace text starts with the class name and message and includes the cause line, as
        // `Throwable` prints it.
        assertTrue(error.stackTrace.startsWith(AuthConfigException::class.java.name + ": login failed") &&
            error.stackTrace.contains("Caused by: java.lang.IllegalStateException: 401 from /login"), error.stackTrace)
        // A `ConfException` falls into the "unknown" category.
        assertEquals("unknown", got[6].error.category)

        val tokens = mutableListOf<String>()
        // `start` returns the port that the push client connects to; the callback is called once
        // per pushed token.
        val tokenServer = TokenReceiverServer({ tokens.add(it) })
        TokenPushClient(tokenServer.start()).use { it.pushToken("tok-1") }
        tokenServer.shutdown()
        assertEquals(listOf("tok-1"), tokens)
    }

    @Test
    fun `a failing send is tried three times with growing delays, then the scan goes on`() {
        val calls = AtomicInteger()
        val received = mutableListOf<TalonScanResponse>()
        // Answers the first four calls with an error, then takes the response.
        val server = NettyServerBuilder.forAddress(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
            .intercept(GrpcServerLoggingInterceptor())
            .addService(object : TalonScanResponseServiceGrpc.TalonScanResponseServiceImplBase() {
                override fun scanResponse(request: TalonScanResponse, observer: StreamObserver<Empty>) {
                    // The first four calls fail with `INTERNAL`. The first send uses calls 1 to 3
                    // and gives up, and the second send fails on call 4 and succeeds on call 5.
                    if (calls.incrementAndGet() <= 4) return observer.onError(Status.INTERNAL.asRuntimeException())
                    received.add(request)
                    observer.onNext(Empty.getDefaultInstance())
                    observer.onCompleted()
                }
            }).build().start()
        ScanResponseGrpcClient(server.port).use { client ->
            val responder = ScanResponder(client)
            val start = System.currentTimeMillis()
            // This URL is dropped after three failed attempts, and no exception reaches the
            // caller.
            responder.sendScanResponse(ScanResponder.urlsResponse(listOf("http://localhost/lost")))
            val elapsed = System.currentTimeMillis() - start
            assertEquals(3, calls.get())
            // The waits between attempts are expected to add up to 3 to 5 seconds.
            assertTrue(elapsed in 3000..5000, "elapsed $elapsed ms")
            // Attempts are counted afresh for each send, so this one succeeds on its second try.
            responder.sendScanResponse(ScanResponder.urlsResponse(listOf("http://localhost/kept")))
        }
        server.shutdown()
        assertEquals(5, calls.get())
        assertEquals(listOf("http://localhost/kept"), received.map { it.urls.getUrls(0) })
    }
}
