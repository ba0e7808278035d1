package com.quaderia.sdk.internal.requests;

public final class ErrorMessages {

    /**
     * Immutable carrier for one message string. Null is stored unchanged.
     */
    public static final class ErrorMessage {

        public final String message;

        public ErrorMessage(String pMessage) {
            this.message = pMessage;
        }

    }

}
