/*
 * Blocking gRPC client that delivers TalonScanResponse messages to a service on the loopback port,
 * 22000 by default. One channel is built at construction and shared by the stub. close shuts it
 * down, so the instance can't be used after that.
 */
package com.galbevio.hste.extension.talon.hawkscan

import com.google.protobuf.Empty
import com.galbevio.hste.extension.talon.grpc.GrpcClientLoggingInterceptor
import com.galbevio.nest.TalonMessages
import com.galbevio.nest.TalonScanResponseServiceGrpc
import io.grpc.ManagedChannel
import io.grpc.ManagedChannelBuilder
import java.io.Closeable
import java.util.concurrent.TimeUnit
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

class ScanResponseGrpcClient(port: Int = 22000): Closeable {

    companion object {
        val LOG: Logger = LogManager.getLogger(javaClass)
    }

    /**
     * The inbound size is capped at 64 MB. Keepalive pings go out every 30 s even when no call is
     * active, and the client waits 10 s for each acknowledgement.
     */
    val channel: ManagedChannel = ManagedChannelBuilder.forAddress("localhost", port)
        .usePlaintext()
        .maxInboundMessageSize(64 * 1024 * 1024) // 64 MB
        .keepAliveTime(30, TimeUnit.SECONDS)
        .keepAliveTimeout(10, TimeUnit.SECONDS)
        .keepAliveWithoutCalls(true)
        .intercept(GrpcClientLoggingInterceptor())
        .build()

    val scanResponseGrpc: TalonScanResponseServiceGrpc.TalonScanResponseServiceBlockingStub =
        TalonScanResponseServiceGrpc.newBlockingStub(channel)

    /**
     * withWaitForReady makes the call wait until the channel connects instead of failing at once.
     * Call errors are thrown to the caller.
     */
    fun scanResponse(scanResponse: TalonMessages.TalonScanResponse): Empty =
        scanResponseGrpc
            .withWaitForReady()
            .scanResponse(scanResponse)

    /**
     * Waits up to 5 s for calls still in flight. The timeout result is ignored.
     */
    override fun close() {
        channel.shutdown().awaitTermination(5, TimeUnit.SECONDS)
    }
}
