/*
 * Wraps each outgoing RPC so its lifecycle is logged to the "grpc.client" logger. It writes a
 * trace when the call is created, a trace for each received message, and a trace on an OK close.
 * On a failed close it writes a warning with the status code, the description and the cause
 * message, and it warns when the call is cancelled. Every override logs and then delegates to the
 * real call or listener, so call behaviour is unchanged. Response events reach the client only
 * through the listener handed to start, which is why the listener is wrapped there.
 */
package com.galbevio.hste.extension.talon.grpc

import io.grpc.CallOptions
import io.grpc.Channel
import io.grpc.ClientCall
import io.grpc.ClientInterceptor
import io.grpc.ForwardingClientCall
import io.grpc.ForwardingClientCallListener
import io.grpc.Metadata
import io.grpc.MethodDescriptor
import io.grpc.Status
import org.slf4j.LoggerFactory

/**
 * gRPC client interceptor that auto-logs every RPC call entry, success, and failure.
 */
internal class GrpcClientLoggingInterceptor : ClientInterceptor {
    private val logger = LoggerFactory.getLogger("grpc.client")

    override fun <ReqT, RespT> interceptCall(
        method: MethodDescriptor<ReqT, RespT>,
        callOptions: CallOptions,
        next: Channel,
    ): ClientCall<ReqT, RespT> {
        // Captured once so that every closure below logs the same method name.
        val methodName = method.fullMethodName
        val streamType = method.type

        // Logged when the call object is created, which can be earlier than start.
        logger.trace("[gRPC-client] Starting call: {} (type={})", methodName, streamType)

        val call = next.newCall(method, callOptions)

        return object : ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(call) {
            override fun start(responseListener: ClientCall.Listener<RespT>, headers: Metadata) {
                // Swaps in a forwarding listener that wraps the caller's own listener.
                super.start(
                    object : ForwardingClientCallListener.SimpleForwardingClientCallListener<RespT>(responseListener) {
                        override fun onClose(status: Status, trailers: Metadata) {
                            if (status.isOk) {
                                logger.trace("[gRPC-client] Call closed OK: {}", methodName)
                            } else {
                                logger.warn(
                                    "[gRPC-client] Call closed with error: {} status={} description={}",
                                    methodName, status.code, status.description,
                                )
                                if (status.cause != null) {
                                    // Only the cause's message is logged, not its stack trace.
                                    logger.warn("[gRPC-client] Call close cause for {}: {}", methodName, status.cause?.message)
                                }
                            }
                            // Must still forward; otherwise the caller's listener would never
                            // learn the call closed.
                            super.onClose(status, trailers)
                        }

                        override fun onMessage(message: RespT) {
                            logger.trace("[gRPC-client] Received message on: {}", methodName)
                            super.onMessage(message)
                        }
                    },
                    headers,
                )
            }

            // Logs client-side cancellation at warn level, with the cause's message when one is
            // given, before forwarding.
            override fun cancel(message: String?, cause: Throwable?) {
                logger.warn("[gRPC-client] Cancelling call: {} reason={}", methodName, message)
                if (cause != null) {
                    logger.warn("[gRPC-client] Cancel cause for {}: {}", methodName, cause.message)
                }
                super.cancel(message, cause)
            }
        }
    }
}
