/* Stand-in for the scan engine's request header: method, URI and header lines. */
package org.parosproxy.paros.network;

import java.util.LinkedHashMap;
import java.util.Map;
import org.apache.commons.httpclient.URI;

public class HttpRequestHeader {

    private final String method;
    private final URI uri;
    private final Map<String, String> headers = new LinkedHashMap<>();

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

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }
}
