/*
 * Unchecked exception that carries only a message and no status code.
 */
package com.quaderia.sdk.internal.exceptions;

public final class NetworkException extends RuntimeException {

    public NetworkException(String pMessage) {
        super(pMessage);

    }
}
