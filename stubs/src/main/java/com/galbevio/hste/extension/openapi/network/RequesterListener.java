/* Stand-in for the scan engine's listener on messages its OpenAPI Requestor has sent. */
package com.galbevio.hste.extension.openapi.network;

import org.parosproxy.paros.network.HttpMessage;

public interface RequesterListener {

    void handleMessage(HttpMessage message, int initiator);
}
