/*
 * Bus messages reporting a NetworkRequest's outcome. NetworkRequest posts them, and RequestQueue
 * handles both to update its id sets and wake its worker.
 */
package com.quaderia.sdk.internal.requests;

import com.quaderia.sdk.internal.network.NetworkRequest;

public final class RequestResultEvents {

    public static final class RequestFailedEvent {

        public NetworkRequest request;
        /**
         * The HTTP status taken from HttpStatusException, or -3 when RequestQueue failed the
         * request because a dependency failed.
         */
        private int code;

        public RequestFailedEvent(NetworkRequest pRequest, int pCode) {
            this.request = pRequest;
            this.code = pCode;
        }
    }

    public static final class RequestSucceededEvent {

        public NetworkRequest request;

        public RequestSucceededEvent(NetworkRequest pRequest) {
            this.request = pRequest;
        }
    }
}
