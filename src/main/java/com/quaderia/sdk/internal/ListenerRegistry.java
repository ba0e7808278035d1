/*
 * Relays SDK bus events to every XplodeListener in the listeners list. Each callback runs as its
 * own task posted to TaskExecutor, not on the thread that posted the event. Every handler holds
 * the lock on the list while it iterates and queues tasks, so it does not overlap other code that
 * synchronizes on the same list. notifyPromotionPresent works differently. It asks listeners one
 * at a time, blocks until each one answers, and combines the answers into a single yes or no.
 */
package com.quaderia.sdk.internal;

import com.quaderia.sdk.XplodeListener;
import com.squareup.otto.Subscribe;
import com.quaderia.sdk.internal.requests.SessionEvents;
import com.quaderia.sdk.internal.requests.Tracker;
import com.quaderia.sdk.internal.utils.concurrent.TaskExecutor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ListenerRegistry {
	/**
	 * Raw list of XplodeListener objects. Every iteration in this class synchronizes on the list
	 * itself.
	 */
	final List listeners = new ArrayList();
	/**
	 * Combined answer of one notifyPromotionPresent call, reset to true when the call starts. With
	 * an empty list it stays true.
	 */
	private AtomicBoolean allListenersAgreed = new AtomicBoolean(true);
	/**
	 * Latest single answer. The posted task writes it and the waiting caller reads it once the
	 * latch opens.
	 */
	AtomicBoolean promotionPresent = new AtomicBoolean(true);

	public ListenerRegistry() {
		// Registers with the shared bus so the @Subscribe-annotated methods below receive events posted
		// there.
		BusHolder.getBus().register(this);
	}

	/**
	 * Otto calls this for each posted SdkInitializedEvent, and every listener is told
	 * initialization succeeded. The event's contents are not read.
	 */
	@Subscribe
	public final void onSDKInitialized(final SessionEvents.SdkInitializedEvent event) {
		synchronized (this.listeners) {
			Iterator iterator = this.listeners.iterator();

			while (iterator.hasNext()) {
				final XplodeListener listener = (XplodeListener) iterator.next();
				TaskExecutor.getInstance().post(new Runnable() {
					public final void run() {
						listener.onSDKInitialized(true);
					}
				});
			}
		}
	}

	/**
	 * Same fan-out as onSDKInitialized but passes false, so listeners get one callback for both
	 * outcomes.
	 */
	@Subscribe
	public final void onSDKInitializationFailed(final SessionEvents.SdkInitializationFailedEvent event) {
		synchronized (this.listeners) {
			Iterator iterator = this.listeners.iterator();

			while (iterator.hasNext()) {
				final XplodeListener listener = (XplodeListener) iterator.next();
				TaskExecutor.getInstance().post(new Runnable() {
					public final void run() {
						listener.onSDKInitialized(false);
					}
				});
			}
		}
	}

	/**
	 * Triggered by any posted Tracker.ScopedHolder. Its key goes to onPromotionPresentFailed on
	 * each listener.
	 */
	@Subscribe
	public final void onPromotionLoadFailed(final Tracker.ScopedHolder holder) {
		synchronized (this.listeners) {
			Iterator iterator = this.listeners.iterator();

			while (iterator.hasNext()) {
				final XplodeListener listener = (XplodeListener) iterator.next();
				TaskExecutor.getInstance().post(new Runnable() {
					public final void run() {
						listener.onPromotionPresentFailed(holder.key);
					}
				});
			}
		}
	}

	/**
	 * Triggered by a posted Tracker.PendingValue, whose pending field is forwarded to
	 * onPromotionPresentCancelled.
	 */
	@Subscribe
	public final void onPromotionLoadCancelled(final Tracker.PendingValue pendingValue) {
		synchronized (this.listeners) {
			Iterator iterator = this.listeners.iterator();

			while (iterator.hasNext()) {
				final XplodeListener listener = (XplodeListener) iterator.next();
				TaskExecutor.getInstance().post(new Runnable() {
					public final void run() {
						listener.onPromotionPresentCancelled(pendingValue.pending);
					}
				});
			}
		}
	}

	/**
	 * Forwards the posted label to onPromotionClosed on each listener.
	 */
	@Subscribe
	public final void onPromotionClosed(final Tracker.LabelName LabelName) {
		synchronized (this.listeners) {
			Iterator iterator = this.listeners.iterator();

			while (iterator.hasNext()) {
				final XplodeListener listener = (XplodeListener) iterator.next();
				TaskExecutor.getInstance().post(new Runnable() {
					public final void run() {
						listener.onPromotionClosed(LabelName.label);
					}
				});
			}
		}
	}

	// Asks every listener in turn and waits for each answer; false if any listener declined.
	public final boolean notifyPromotionPresent(final String promotion) {
		// The lock stays held through every wait, so another call or any event handler above
		// blocks until all listeners have answered.
		synchronized (this.listeners) {
			allListenersAgreed.set(true);
			promotionPresent.set(true);
			Iterator iterator = this.listeners.iterator();

			while (iterator.hasNext()) {
				final XplodeListener listener = (XplodeListener) iterator.next();
				// A fresh latch per listener makes the answers strictly sequential. Each wait ends
				// only after that listener's posted task has run and counted down.
				final CountDownLatch latch = new CountDownLatch(1);
				TaskExecutor.getInstance().post(new Runnable() {
					public final void run() {
						ListenerRegistry.this.promotionPresent.set(listener.onPromotionPresent(promotion));
						latch.countDown();
					}
				});

				try {
					latch.await();
				} catch (InterruptedException e) {
					promotionPresent.set(true);
				}

				// Example: if the answers are true, false, true, promotionPresent ends true but
				// allListenersAgreed stays false, so the call returns false.
				if (!promotionPresent.get()) {
					// Once false, allListenersAgreed is not set back within this call, so one decline
					// decides the result. Later listeners are still asked.
					allListenersAgreed.set(false);
				}
			}
		}

		return allListenersAgreed.get();
	}
}
