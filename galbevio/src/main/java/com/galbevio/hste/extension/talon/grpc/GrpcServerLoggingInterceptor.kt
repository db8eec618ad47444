/*
 * Logs each incoming RPC on the "grpc.server" logger from both directions. It wraps the ServerCall
 * to see outgoing messages and the close status, which is logged at trace when OK and at warn with
 * code, description and cause message otherwise. It also wraps the listener returned by the next
 * handler to see the client's half-close, cancellation and completion. The wrapped call must be
 * the one passed to next.startCall, so that the service's sendMessage and close go through the
 * logging wrapper.
 */
package com.galbevio.hste.extension.talon.grpc

import io.grpc.ForwardingServerCall
import io.grpc.ForwardingServerCallListener
import io.grpc.Metadata
import io.grpc.ServerCall
import io.grpc.ServerCallHandler
import io.grpc.ServerInterceptor
import io.grpc.Status
import org.slf4j.LoggerFactory

/**
 * gRPC server interceptor that auto-logs every RPC call open, successful close, and error close.
 */
internal class GrpcServerLoggingInterceptor : ServerInterceptor {
    private val logger = LoggerFactory.getLogger("grpc.server")

    override fun <ReqT, RespT> interceptCall(
        call: ServerCall<ReqT, RespT>,
        headers: Metadata,
        next: ServerCallHandler<ReqT, RespT>,
    ): ServerCall.Listener<ReqT> {
        val method = call.methodDescriptor.fullMethodName
        val streamType = call.methodDescriptor.type

        logger.trace("[gRPC-server] Stream opened: {} (type={})", method, streamType)

        // The service talks to this wrapper, not to the original call.
        val wrappedCall = object : ForwardingServerCall.SimpleForwardingServerCall<ReqT, RespT>(call) {
            override fun close(status: Status, trailers: Metadata) {
                if (status.isOk) {
                    logger.trace("[gRPC-server] Stream closed OK: {}", method)
                } else {
                    logger.warn(
                        "[gRPC-server] Stream closed with error: {} status={} description={}",
                        method, status.code, status.description,
                    )
                    if (status.cause != null) {
                        // Only the cause's message is logged, not its stack trace.
                        logger.warn("[gRPC-server] Stream close cause for {}: {}", method, status.cause?.message)
                    }
                }
                // Forwarding after logging keeps the real close happening; without it the stream
                // would never end.
                super.close(status, trailers)
            }

            override fun sendMessage(message: RespT) {
                logger.trace("[gRPC-server] Sending message on: {}", method)
                super.sendMessage(message)
            }
        }

        // Starts the handler with the wrapped call and gets back the listener that receives client
        // events.
        val listener = next.startCall(wrappedCall, headers)
        return object : ForwardingServerCallListener.SimpleForwardingServerCallListener<ReqT>(listener) {
            // Client cancellation is logged at warn level, while half-close and completion stay at
            // trace level.
            override fun onCancel() {
                logger.warn("[gRPC-server] Client cancelled stream: {}", method)
                super.onCancel()
            }

            override fun onHalfClose() {
                logger.trace("[gRPC-server] Client half-closed: {}", method)
                super.onHalfClose()
            }

            override fun onComplete() {
                logger.trace("[gRPC-server] Stream completed: {}", method)
                super.onComplete()
            }
        }
    }
}
