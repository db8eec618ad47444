/* Stand-in for the scan engine's request header: method and URI. */
package org.parosproxy.paros.network;

import org.apache.commons.httpclient.URI;

public class HttpRequestHeader {

    private final String method;
    private final URI uri;

    public HttpRequestHeader(String method, URI uri) {
        this.method = method;
        this.uri = uri;
    }

    public String getMethod() {
        return method;
    }

    public URI getURI() {
        return uri;
    }
}
