package com.quaderia.sdk.internal.utils;

import java.io.IOException;

/**
 * Raised when an error happens during the server request.
 *
 * This exception is specialized in that it wraps a valid parsed 'HttpResponse'
 * instead of just having a 'message' text.
 *
 */
final public class ResponseException extends IOException {

    public HttpResponse response;

    public ResponseException(HttpResponse response) {
        // No message is set. Details live in response, whose status is 0 when none could be read.
        this.response = response;
    }
}
