/*
 * Stand-in for the scan engine's HTTP message (the engine is a host program that can't be had
 * here). Only the members the extension code calls: the request header (method and URI), the
 * response header's status, the response body and the request id the engine tags a message with.
 */
package org.parosproxy.paros.network;

public class HttpMessage {

    private final HttpRequestHeader requestHeader;
    private final HttpResponseHeader responseHeader = new HttpResponseHeader();
    private final HttpResponseBody responseBody = new HttpResponseBody();
    private String requestId;

    public HttpMessage(HttpRequestHeader requestHeader) {
        this.requestHeader = requestHeader;
    }

    public HttpRequestHeader getRequestHeader() {
        return requestHeader;
    }

    public HttpResponseHeader getResponseHeader() {
        return responseHeader;
    }

    public HttpResponseBody getResponseBody() {
        return responseBody;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
