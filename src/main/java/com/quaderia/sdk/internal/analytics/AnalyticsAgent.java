package com.quaderia.sdk.internal.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.quaderia.sdk.internal.BusHolder;
import com.quaderia.sdk.internal.analytics.batch.BatchQueueInitializer;
import com.quaderia.sdk.internal.analytics.batch.BatchQueueManager;
import com.quaderia.sdk.internal.events.Event;
import com.quaderia.sdk.internal.events.EventQueue;
import com.quaderia.sdk.internal.events.EventQueueInitializer;
import com.quaderia.sdk.internal.utils.SdkDataProvider;
import com.quaderia.sdk.internal.utils.StoragePaths;
import com.quaderia.sdk.internal.utils.concurrent.TaskExecutor;
import com.squareup.tape.SerializedConverter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

/**
 * <p>The {@code AnalyticsAgent} is the core class that queues events and schedules
 * their upload in batches.</p>
 */
public final class AnalyticsAgent {

	// Session timeout configurations (expressed in milliseconds)
	static int sessionTimeoutMs = 2 * 60 * 1000;

	// Used to synchronize thread access
	final static Object LOCK = new Object();
	/**
	 * Set once by initialize(). Later calls keep the first instance and its context.
	 */
	static AnalyticsAgent instance;

	private Context appContext;
	private ArrayList scheduledTasks;
	private LinkedList pendingEvents;

	protected EventQueue eventQueue;
	protected BatchQueueManager batchQueue;

	/**
	 * Only the first call creates the agent; later calls return at once.
	 */
	public static void initialize(Context context) {
		synchronized (LOCK) {
			if (instance != null) {
				return;
			}
			instance = new AnalyticsAgent(context);
		}
	}

	public static boolean isInitialized() {
		synchronized (LOCK) {
			return instance != null;
		}
	}

	/**
	 * This constructor leaves every field null. Only the private constructor sets up the queues.
	 */
	public AnalyticsAgent() {}

	private AnalyticsAgent(Context context) {
		appContext = context;

		// Start event queue
		eventQueue = new EventQueue(StoragePaths.getXplCacheDir(context), new SerializedConverter());
		BusHolder.getBus().register(eventQueue);
		TaskExecutor.getInstance().execute(new EventQueueInitializer(eventQueue.file, eventQueue.storageType));

		// Upload queue
		batchQueue = new BatchQueueManager(StoragePaths.getXplCacheDir(context), new SerializedConverter());
		// This must be registered before BatchQueueInitializer runs. Its queue stays null until
		// the BatchQueueReadyEvent posted by that task arrives.
		BusHolder.getBus().register(batchQueue);
		TaskExecutor.getInstance().execute(new BatchQueueInitializer(batchQueue.file, batchQueue.storageType));

		// Scheduled tasks
		scheduledTasks = new ArrayList();
		// Holds events the event queue refused. They are retried after the next successful
		// enqueue.
		pendingEvents = new LinkedList();
	}

	/**
	 * Throws the unchecked NotInitializedException until initialize() has run.
	 */
	public static AnalyticsAgent getInstance() {
		synchronized (LOCK) {
			if (instance == null) {
				throw new NotInitializedException("AnalyticsAgent has not been initialized! Call initialize() before using AnalyticsAgent");
			}
		}
		return instance;
	}

	public final void trackEvent(long timestamp, String eventName, Map parameters) {
		Event event = new Event(timestamp, eventName, parameters);
		// Pending events are flushed after the new event, so they land in the queue behind it, not
		// in timestamp order.
		if (eventQueue.enqueue(event)) {
			// Enqueued the event; flush all pending events.

			Event curEvent = null;
			boolean hasPending = true;

			while (hasPending) {
				curEvent = (Event) pendingEvents.peek();
				if (curEvent != null) {
					// Got a pending event; enqueue it and drop it from the pending list. One the queue
					// refuses again stays pending for the next flush.
					if (eventQueue.enqueue(curEvent)) {
						pendingEvents.remove();
					} else {
						hasPending = false;
					}
				} else {
					// No more events.
					hasPending = false;
				}
			}
		} else {
			// Couldn't enqueue the event.
			pendingEvents.add(event);
		}
	}

	/**
	 * The upload runs sessionTimeoutMs (120000 ms) from now. Without an idid nothing is scheduled
	 * and the events stay queued.
	 */
	public final void scheduleUpload() {
		String idid = SdkDataProvider.getInstance().getIdid();

		// Idid not set, there's nothing we can do
		if (TextUtils.isEmpty(idid))
		{
			return;
		}

		String appKey = SdkDataProvider.getInstance().appKey;

		// Schedule upload task
		BatchUploader uploader = new BatchUploader(eventQueue, batchQueue, idid, appKey, "30", "android");

		scheduledTasks.add(
				TaskExecutor.getInstance().schedule(uploader, sessionTimeoutMs)
		);
	}

	/**
	 * cancel(true) also interrupts an upload already running. The list is emptied so the same
	 * futures aren't cancelled again.
	 */
	public final void cancelScheduledUploads() {
		for (Object obj : scheduledTasks) {
			ScheduledFuture task = (ScheduledFuture) obj;
			task.cancel(true);
		}

		scheduledTasks.clear();
	}
}
