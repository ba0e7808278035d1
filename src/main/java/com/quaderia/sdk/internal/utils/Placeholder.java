/*
 * Empty final class with no fields, methods or behavior.
 */
package com.quaderia.sdk.internal.utils;

public final class Placeholder {
}
