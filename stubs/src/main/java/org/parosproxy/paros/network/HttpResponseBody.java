/* Stand-in for the scan engine's response body: its text. */
package org.parosproxy.paros.network;

public class HttpResponseBody {

    private String body = "";

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public String toString() {
        return body;
    }
}
