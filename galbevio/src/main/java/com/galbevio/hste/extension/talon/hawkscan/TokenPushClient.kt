/*
 * Blocking gRPC client that pushes a token string to a token service on the loopback port given at
 * construction. Each instance owns one channel, which close shuts down.
 */
package com.galbevio.hste.extension.talon.hawkscan

import com.galbevio.nest.TalonMessages
import com.galbevio.nest.TalonTokenServiceGrpc
import io.grpc.ManagedChannel
import io.grpc.ManagedChannelBuilder
import java.io.Closeable
import java.util.concurrent.TimeUnit
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

class TokenPushClient(port: Int) : Closeable {

    companion object {
        val LOG: Logger = LogManager.getLogger(javaClass)
    }

    /**
     * Unlike ScanResponseGrpcClient, this channel sets no keepalive and keeps the gRPC default
     * inbound size limit.
     */
    val channel: ManagedChannel = ManagedChannelBuilder.forAddress("localhost", port)
        .usePlaintext()
        .build()

    val tokenServiceGrpc: TalonTokenServiceGrpc.TalonTokenServiceBlockingStub = TalonTokenServiceGrpc.newBlockingStub(channel)

    fun pushToken(token: String) {
        // The call blocks until the channel is ready, and no deadline is set here. Call errors are
        // thrown to the caller.
        tokenServiceGrpc.withWaitForReady().pushToken(TalonMessages.PushTokenRequest.newBuilder().setToken(token).build())
    }

    override fun close() {
        channel.shutdown().awaitTermination(5, TimeUnit.SECONDS)
    }
}
