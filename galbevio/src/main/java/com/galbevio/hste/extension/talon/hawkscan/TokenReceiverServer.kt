/*
 * Runs a plaintext gRPC server on the loopback interface whose one handler, pushToken, passes each
 * received token to the onTokenReceived callback. start picks a port from portRange, starts the
 * server and returns its port. shutdown stops the server, and does nothing if start never ran.
 */
package com.galbevio.hste.extension.talon.hawkscan

import com.google.protobuf.Empty
import com.galbevio.hawk.Utils
import com.galbevio.hste.extension.talon.grpc.GrpcServerLoggingInterceptor
import com.galbevio.nest.TalonMessages
import com.galbevio.nest.TalonTokenServiceGrpc
import io.grpc.InsecureServerCredentials
import io.grpc.Server
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import io.grpc.stub.StreamObserver
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * Listens for incoming connections from the bootstrap process to receive the token
 */
class TokenReceiverServer(
    private val onTokenReceived: (String) -> Unit,
    private val portRange: IntRange = 23000..24000) {
    private val logger: Logger = LogManager.getLogger(TokenReceiverServer::class.java)

    /**
     * Set only by start. shutdown checks isInitialized, so calling it before start does not throw.
     */
    lateinit var server: Server

    fun start(): Int {
        // Utils.findTcpPort gets the two ends of portRange, which are 23000 and 24000 by default.
        val port = Utils.findTcpPort(portRange.first, portRange.last)
        val addr = InetAddress.getLoopbackAddress()

        // The server pings idle clients every 30 seconds and waits 10 seconds for a reply. Clients
        // may ping as often as every 10 seconds, even with no call open.
        server = NettyServerBuilder
                .forAddress(InetSocketAddress(addr, port), InsecureServerCredentials.create())
                .keepAliveTime(30, TimeUnit.SECONDS)
                .keepAliveTimeout(10, TimeUnit.SECONDS)
                .permitKeepAliveTime(10, TimeUnit.SECONDS)
                .permitKeepAliveWithoutCalls(true)
                .intercept(GrpcServerLoggingInterceptor())
                .addService(TokenServiceImpl()).build()
                .start()

        logger.info("Started TokenReceiverServer on port " + port)

        return server.port
    }

    fun shutdown() {
        if (::server.isInitialized) {
            server.shutdown()
        }
    }

    /**
     * Declared inner so it can reach the outer instance's logger and onTokenReceived.
     */
    private inner class TokenServiceImpl : TalonTokenServiceGrpc.TalonTokenServiceImplBase() {
        override fun pushToken(
                request: TalonMessages.PushTokenRequest,
                responseObserver: StreamObserver<Empty>) {
            logger.debug("Received token push from bootstrap")
            val token = request.token
            // Runs on the call's thread before any reply is sent. If the callback throws, neither
            // the empty reply nor the completion is sent.
            onTokenReceived(token)
            // A unary call needs exactly one reply followed by completion, in this order.
            responseObserver.onNext(Empty.getDefaultInstance())
            responseObserver.onCompleted()
        }
    }
}
