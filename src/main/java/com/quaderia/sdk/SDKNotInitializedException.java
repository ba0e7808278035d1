/*
 * Carries only a message, handed straight to RuntimeException, with no cause attached.
 */
package com.quaderia.sdk;

/**
 * Thrown when the SDK is used before {@link Xplode#initialize} or its start-up checks fail.
 * Unchecked, so it can be thrown without a throws clause.
 */
public class SDKNotInitializedException extends RuntimeException {

    public SDKNotInitializedException(String message) {
        super(message);
    }
}
