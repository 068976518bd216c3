/*
 * Lets callers that catch IOException also catch a non-2xx reply, with the status kept for
 * inspection. A 404 with "Not Found" reads "HTTP 404: Not Found".
 */
package com.bralatro.mcc.api.tools;

import java.io.IOException;

/**
 * A server answered with a status outside 2xx.
 */
public class HttpResponseException extends IOException {
    private final int statusCode;

    public HttpResponseException(int statusCode, String message) {
        super("HTTP " + statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
