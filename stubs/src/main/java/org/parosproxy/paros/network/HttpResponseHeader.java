/* Stand-in for the scan engine's response header: the status code. */
package org.parosproxy.paros.network;

public class HttpResponseHeader {

    private int statusCode;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
