/*
 * Stand-in for the scan engine's history persister, which stores each message a Requestor sent in
 * the session's HTTP history; here each message is recorded as a log line.
 */
package com.galbevio.hste.extension.openapi;

import com.galbevio.hste.extension.openapi.network.RequesterListener;
import org.parosproxy.paros.network.HttpMessage;

public class HistoryPersister implements RequesterListener {

    private static final System.Logger LOGGER = System.getLogger(HistoryPersister.class.getName());

    @Override
    public void handleMessage(HttpMessage message, int initiator) {
        LOGGER.log(System.Logger.Level.DEBUG, "History [{0}] {1} {2} -> {3}", initiator,
                message.getRequestHeader().getMethod(), message.getRequestHeader().getURI(),
                message.getResponseHeader().getStatusCode());
    }
}
