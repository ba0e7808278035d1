package com.quaderia.sdk;

/**
 * <p>
 * The XPlode SDK listener. Register your listener with the SDK to receive status updates.
 */
public interface XplodeListener {

    /**
     * Callback method executed by SDK after its initialization results either in success or failure.
     * 
     * @param result
     *            the result of the initialization process.
     */
    void onSDKInitialized(boolean result);

    /**
     * Callback method invoked by SDK to ask whether to allow presenting the promotion or not.
     * 
     * @param breakpoint
     *            Identifier of the breakpoint.
     * @return <code>true</code> if the SDK is allowed to present the promotion, <code>false</code>
     *         otherwise.
     */
    boolean onPromotionPresent(String breakpoint);

    /**
     * Called if presenting the promotion failed.
     * 
     * @param breakpoint
     *            the breakpoint identifier
     */
    void onPromotionPresentFailed(String breakpoint);

    /**
     * Called if presenting the promotion was cancelled.
     * 
     * @param breakpointName
     *            the breakpoint name
     */
    void onPromotionPresentCancelled(String breakpointName);

    /**
     * Callback method performed by SDK to inform calling application that the promotion closed.
     */
    void onPromotionClosed(String breakpointName);
}
