/*
 * An IOException that carries the HTTP status code and the server's reason, so callers can catch
 * it with other I/O failures and then test isForbidden.
 */
package com.welvitro.ccollab.client;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * The server answered an HTTP request with an error status.
 */
public class HttpClientResponseException extends IOException {
    private static final long serialVersionUID = 1L;

    private final int statusCode;
    private final String reason;

    public HttpClientResponseException(int statusCode, String reason) {
        // For example, 404 with "Not Found" gives the message "HTTP 404: Not Found".
        super("HTTP " + statusCode + ": " + reason);
        this.statusCode = statusCode;
        this.reason = reason;
    }

    public boolean isForbidden() {
        return statusCode == HttpURLConnection.HTTP_FORBIDDEN;
    }

    public String getForbiddenReason() {
        return reason;
    }
}
