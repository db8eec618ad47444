/*
 * gRPC handler that hands each incoming scan response to a Kotlin channel.
 */
package com.galbevio.hste.extension.talon.hawkscan

import com.google.protobuf.Empty
import com.galbevio.coroutines.AsyncJobScope
import com.galbevio.nest.TalonMessages
import com.galbevio.nest.TalonScanResponseServiceGrpc
import io.grpc.stub.StreamObserver
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking

/**
 * Puts each scan response it receives onto the channel, in the order received; the reply is sent
 * once the channel has taken it.
 */
class TalonScanResponderServiceImpl(
    private val asyncScope: AsyncJobScope,
    private val channel: Channel<TalonMessages.TalonScanResponse>
) : TalonScanResponseServiceGrpc.TalonScanResponseServiceImplBase() {

    override fun scanResponse(request: TalonMessages.TalonScanResponse, responseObserver: StreamObserver<Empty>) {
        // Blocks the gRPC thread until the channel accepts, so a full or rendezvous channel holds
        // back the reply. On a closed channel, send throws and no reply follows.
        runBlocking { channel.send(request) }
        responseObserver.onNext(Empty.getDefaultInstance())
        responseObserver.onCompleted()
    }
}
