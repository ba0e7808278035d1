/*
 * A static-only bridge. The class initializer loads the native library from the path in the
 * native.lib system property, so that property must be set before this class is first used. After
 * that, received reads the call log and answerPresent sets the reply.
 */
package com.quaderia.sdk;

/**
 * The Java side of the host app's own native library (the stand-in in stubs/native), which the
 * host loads as it loads its own library. Its native record holds every call the SDK made on
 * XplodeNativeListener's native methods, one "method:breakpoint[:event]" line each.
 */
public final class HostNativeLibrary {

    static {
        // System.load needs an absolute file path.
        System.load(System.getProperty("native.lib"));
    }

    private HostNativeLibrary() {
    }

    /** Every call received so far, in order. */
    public static native String received();

    /** Sets what the native promotionPresent answers. */
    public static native void answerPresent(boolean answer);
}
