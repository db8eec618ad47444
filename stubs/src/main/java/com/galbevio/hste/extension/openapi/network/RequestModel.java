/* Stand-in for the scan engine's request description that its OpenAPI Requestor sends: method, URL, headers, body and the id the response message is tagged with. */
package com.galbevio.hste.extension.openapi.network;

import java.util.Map;

public class RequestModel {

    private final String requestId;
    private final String method;
    private final String url;
    private final Map<String, String> headers;
    private final String body;

    public RequestModel(String requestId, String method, String url, Map<String, String> headers, String body) {
        this.requestId = requestId;
        this.method = method;
        this.url = url;
        this.headers = headers;
        this.body = body;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }
}
