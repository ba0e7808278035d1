/*
 * Checked exception for an HTTP failure; NetworkRequest.execute catches it and reports statusCode,
 * so code 404 gives the message "Failed to execute network request, code 404".
 */
package com.quaderia.sdk.internal.network;

import java.io.IOException;

public final class HttpStatusException extends IOException {

    final int statusCode;

    public HttpStatusException(int pCode) {
        super("Failed to execute network request, code " + pCode);
        statusCode = pCode;
    }
}
