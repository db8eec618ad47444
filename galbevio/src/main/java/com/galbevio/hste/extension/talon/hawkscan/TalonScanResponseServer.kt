/*
 * Hosts a gRPC service on the loopback interface. It forwards incoming TalonScanResponse messages
 * into the shared coroutine Channel through TalonScanResponderServiceImpl, using asyncScope. start
 * must run before shutdown, because server is assigned only there. The port it returns is the one
 * a client such as ScanResponseGrpcClient must be given.
 */
package com.galbevio.hste.extension.talon.hawkscan

import com.galbevio.coroutines.AsyncJobScope
import com.galbevio.hawk.Utils
import com.galbevio.hste.extension.talon.grpc.GrpcServerLoggingInterceptor
import com.galbevio.nest.TalonMessages
import io.grpc.InsecureServerCredentials
import io.grpc.Server
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import io.grpc.protobuf.services.ProtoReflectionService
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.channels.Channel
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

class TalonScanResponseServer(
    private val portRange: IntRange = 22000..23000,
    val channel: Channel<TalonMessages.TalonScanResponse>,
    val asyncScope: AsyncJobScope
) {
    private val logger: Logger = LogManager.getLogger(TalonScanResponseServer::class.java)
    /**
     * Reading this before start throws UninitializedPropertyAccessException.
     */
    lateinit var server: Server

    fun start(): Int {
        // The first and last values of the range are passed as bounds for the port search.
        val port: Int = Utils.findTcpPort(portRange.first, portRange.last)
        val addr = InetAddress.getLoopbackAddress()
        val srvAddr = InetSocketAddress(addr, port)
        // permitKeepAliveTime of 10 s accepts clients that ping every 30 s with no call active, as
        // ScanResponseGrpcClient does. Otherwise the server could treat those pings as abuse and
        // close the connection.
        server = NettyServerBuilder.forAddress(srvAddr, InsecureServerCredentials.create())
            .maxInboundMessageSize(64 * 1024 * 1024) // 64 MB
            .keepAliveTime(30, TimeUnit.SECONDS)
            .keepAliveTimeout(10, TimeUnit.SECONDS)
            .permitKeepAliveTime(10, TimeUnit.SECONDS)
            .permitKeepAliveWithoutCalls(true)
            .intercept(GrpcServerLoggingInterceptor())
            .addService(TalonScanResponderServiceImpl(asyncScope, channel))
            .addService(ProtoReflectionService.newInstance())
            .build().start()
        logger.info("Started TalonScanResponseServer on port $port")
        // This returns the port the started server actually bound.
        return server.port
    }

    fun shutdown() {
        // This call does not wait for in-flight calls to finish.
        server.shutdown()
    }
}
