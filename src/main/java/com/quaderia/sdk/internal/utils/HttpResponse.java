package com.quaderia.sdk.internal.utils;

import java.io.Serializable;
import java.util.Map;

/**
 * Represents a response to a HTTP request.
 *
 */
final public class HttpResponse implements Serializable {
    /** HTTP response status code */
    public int statusCode;

    /** HTTP response headers */
    private Map headers;

    /** HTTP response body */
    public String body;

    /**
     * Create a new response based on the given status and body.
     *
     * @param statusCode
     *            status code of the server response
     * @param body
     *            the response body
     */
    public HttpResponse(int statusCode, Map headers, String body) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }

    @Override
    public String toString() {
        // Only status and body appear, for example "[404]: Not found". Headers are left out.
        return new StringBuilder().append("[").append(statusCode).append("]: ").append(body).toString();
    }
}
