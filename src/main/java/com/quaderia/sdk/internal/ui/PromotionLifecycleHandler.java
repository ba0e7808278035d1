package com.quaderia.sdk.internal.ui;

import android.os.Bundle;

/**
 * Base of the objects that drive one promotion screen inside PromotionActivity. The activity
 * builds the views, hands them to a handler and forwards its own lifecycle calls to it.
 */
public abstract class PromotionLifecycleHandler {

	/**
	 * Called once from the activity's onCreate, after the view tree is set.
	 *
	 * @param savedInstanceState the activity's saved state, or null on a fresh start
	 * @param presentedTime the time the promotion was first presented, in milliseconds
	 */
	public abstract void onCreate(Bundle savedInstanceState, long presentedTime);

	/**
	 * Called each time the activity comes to the foreground.
	 */
	public abstract void onStart();

	/**
	 * Called when the activity leaves the foreground.
	 */
	public abstract void onPause();

	/**
	 * Called when the activity is destroyed.
	 */
	public abstract void onDestroy();

	/**
	 * Called when the user asks to close the promotion, for example with the Back key. The handler
	 * decides whether and how the activity finishes.
	 *
	 * @return a result PromotionActivity does not read
	 */
	public abstract boolean onCloseRequested();

	/**
	 * Called when the activity saves its state.
	 *
	 * @param outState the bundle the activity saves into
	 */
	public abstract void onSaveInstanceState(Bundle outState);
}
