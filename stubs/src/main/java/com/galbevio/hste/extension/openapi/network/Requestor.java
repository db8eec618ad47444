/*
 * Stand-in for the scan engine's OpenAPI Requestor: sends each request over HTTP (java.net.http)
 * and hands the resulting message, tagged with the request's id, to its listeners along with the
 * initiator it was made with.
 */
package com.galbevio.hste.extension.openapi.network;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.httpclient.URI;
import org.parosproxy.paros.network.HttpMessage;
import org.parosproxy.paros.network.HttpRequestHeader;

public class Requestor {

    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private final int initiator;
    private final List<RequesterListener> listeners = new ArrayList<>();

    public Requestor(int initiator) {
        this.initiator = initiator;
    }

    public void addListener(RequesterListener listener) {
        listeners.add(listener);
    }

    /** Returns one error text per request that could not be sent. */
    public List<String> run(List<RequestModel> requests) {
        List<String> errors = new ArrayList<>();
        for (RequestModel request : requests) {
            try {
                HttpRequest.Builder builder = HttpRequest.newBuilder(java.net.URI.create(request.getUrl()))
                        .method(request.getMethod(), request.getBody() == null ? HttpRequest.BodyPublishers.noBody()
                                : HttpRequest.BodyPublishers.ofString(request.getBody()));
                HttpRequestHeader requestHeader = new HttpRequestHeader(request.getMethod(), new URI(request.getUrl(), true));
                request.getHeaders().forEach(builder::header);
                HttpResponse<String> response = CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());

                HttpMessage message = new HttpMessage(requestHeader);
                message.getResponseHeader().setStatusCode(response.statusCode());
                message.getResponseBody().setBody(response.body());
                message.setRequestId(request.getRequestId());
                for (RequesterListener listener : listeners) {
                    listener.handleMessage(message, initiator);
                }
            } catch (Exception e) {
                errors.add(request.getMethod() + " " + request.getUrl() + ": " + e);
            }
        }
        return errors;
    }
}
