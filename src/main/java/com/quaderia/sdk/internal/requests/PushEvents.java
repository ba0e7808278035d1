/*
 * Namespace for push event classes; its one nested class wraps a registration token in a final
 * field.
 */
package com.quaderia.sdk.internal.requests;

public final class PushEvents {

    /**
     * Immutable carrier for one registration token. Null is stored unchanged.
     */
    public static final class PushRegisteredEvent {

        public final String token;

        public PushRegisteredEvent(String pToken) {
            this.token = pToken;
        }

    }

}
