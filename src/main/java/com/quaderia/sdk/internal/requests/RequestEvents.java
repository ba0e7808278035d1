package com.quaderia.sdk.internal.requests;

import com.quaderia.sdk.internal.analytics.BaseEventQueue;
import com.quaderia.sdk.internal.analytics.batch.BatchPayload;

/**
 * Container for queue and batch event payloads. Each payload holds the object it concerns.
 */
public final class RequestEvents {

    public static final class RequestDispatchEvent {

        /**
         * EventQueue keeps this field as its queue when it receives the event.
         */
        public BaseEventQueue request;

        public RequestDispatchEvent(BaseEventQueue pRequest) {
            this.request = pRequest;
        }
    }

    public static final class RequestCancelledEvent {

        public BaseEventQueue request;

        public RequestCancelledEvent(BaseEventQueue pRequest) {
            this.request = pRequest;
        }
    }

    public static final class RequestSubmittedEvent {

        private BatchPayload request;

        public RequestSubmittedEvent(BatchPayload pRequest) {
            this.request = pRequest;
        }
    }

    public static final class RequestErrorEvent {

        private int code;
        private BatchPayload request;

        public RequestErrorEvent(BatchPayload pRequest, int pCode) {
            this.request = pRequest;
            this.code = pCode;
        }
    }

    /**
     * Carries no data. Its type alone is the signal.
     */
    public static final class ShutdownEvent {

    }
}
