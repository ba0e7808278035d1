package com.quaderia.sdk.internal.requests;

import com.quaderia.sdk.internal.Session;

/**
 * Container for session lifecycle events. ResetEvent and PauseEvent carry no data, only their
 * type.
 */
public final class SessionEvents {

    public static final class ResetEvent {

    }

    public static final class StartEvent {

        public Session listener;

        public StartEvent(Session pSession) {
            this.listener = pSession;
        }
    }

    public static final class PauseEvent {

    }

    public static final class StopEvent {

        private Session listener;

        public StopEvent(Session pSessionListener) {
            this.listener = pSessionListener;
        }
    }
}
