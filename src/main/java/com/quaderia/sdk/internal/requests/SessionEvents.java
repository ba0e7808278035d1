package com.quaderia.sdk.internal.requests;

import com.quaderia.sdk.internal.Session;

/**
 * Container for session and start events. SessionFailedEvent and SdkInitializationFailedEvent
 * carry no data, only their type.
 */
public final class SessionEvents {

    public static final class SessionFailedEvent {

    }

    public static final class StartEvent {

        public Session session;

        public StartEvent(Session pSession) {
            this.session = pSession;
        }
    }

    public static final class SdkInitializationFailedEvent {

    }

    public static final class SdkInitializedEvent {

        private Session session;

        public SdkInitializedEvent(Session pSession) {
            this.session = pSession;
        }
    }
}
