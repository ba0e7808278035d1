package com.quaderia.sdk.internal.analytics;

import com.quaderia.sdk.internal.analytics.batch.BatchPayload;
import com.quaderia.sdk.internal.analytics.batch.BatchPayloadEvent;
import com.quaderia.sdk.internal.analytics.batch.BatchQueueManager;
import com.quaderia.sdk.internal.events.Event;
import com.quaderia.sdk.internal.events.EventHolder;
import com.quaderia.sdk.internal.events.EventQueue;
import com.quaderia.sdk.internal.events.SessionData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Drains the event queue, groups the events into sessions and enqueues one batch for upload.
 */
public final class BatchUploader implements EventHolder.EventListener, Runnable {

	private String deviceId;
	private String appHandle;
	private String buildNumber;
	private String platform;
	private EventQueue eventQueue;
	private BatchQueueManager batchQueue;
	private ArrayList events = new ArrayList();

	public BatchUploader(EventQueue eventQueue, BatchQueueManager batchQueue, String deviceId, String appHandle, String buildNumber, String platform) {
		this.eventQueue = eventQueue;
		this.batchQueue = batchQueue;
		this.deviceId = deviceId;
		this.appHandle = appHandle;
		this.buildNumber = buildNumber;
		this.platform = platform;
	}

	@Override
	public final void run() {
		boolean continueDequeuing = true;

		// Dequeue event store
		do {
			try {
				// Peek here, then onEvent removes the head, so each pass consumes exactly one
				// event.
				EventHolder holder = this.eventQueue.queue == null ? null : (EventHolder) this.eventQueue.queue.peek();

				// There's an event, collect it
				if (holder != null) {
					this.onEvent(holder.event);
				} else {
					continueDequeuing = false;
				}
			}

			// An exception occurred, clear the queue and return
			catch (Exception e) {
				// On any failure the rest of the queue is dropped and no batch is built. Events
				// already collected are discarded too.
				if (this.eventQueue.queue != null) {
					while (this.eventQueue.queue.peek() != null) {
						this.eventQueue.queue.remove();
					}
				}
				return;
			}
		} while (continueDequeuing);

		// Events processed. Build batch.
		String lastSessionId = null;
		List eventsInSession = new ArrayList();
		List sessions = new ArrayList();

		// Consecutive events with the same session id (case-insensitive) form one session, and a
		// change of id closes the previous one. For example, ids A, A, B, A give three sessions.
		for (Object o : this.events) {
			Event event = (Event) o;
			String sessionId = event.sessionId;

			// Check sessions boundaries
			if (lastSessionId != null && !sessionId.equalsIgnoreCase(lastSessionId)) {
				// Build previous session and add it to collection
				sessions.add(buildSessions(eventsInSession));
			}

			// Add the event to session trail collection
			eventsInSession.add(event);

			// Remember last session id
			lastSessionId = sessionId;
		}

		// Build the last session
		if (eventsInSession.size() > 0) {
			// Build and add it to collection
			sessions.add(buildSessions(eventsInSession));
		}

		// If we have at least 1 session to post to server, submit the batch on the batch queue
		if (sessions.size() > 0) {
			// Create the batch payload
			BatchPayload payload = new BatchPayload();
			payload.deviceId = this.deviceId;
			payload.appHandle = this.appHandle;
			payload.platform = platform;
			payload.buildNumber = buildNumber;
			payload.sessions = sessions;

			payload.toJson().toString();

			// Enqueue the batch payload for upload
			BatchPayloadEvent batchPayloadEvent = new BatchPayloadEvent(payload);
			// If the batch queue hasn't been delivered yet, the built batch is not kept.
			if (this.batchQueue.queue != null) {
				this.batchQueue.queue.enqueue(batchPayloadEvent);
			}
		}
	}

	@Override
	public final void onEvent(Event event) {
		// A null event is skipped, but the head is still removed.
		if (event != null) {
			this.events.add(event);
		}

		if (this.eventQueue.queue != null) {
			this.eventQueue.queue.remove();
		}
	}

	/**
	 * Requires a non-empty list and clears it, so the caller can reuse it. Keeps the first session
	 * start and the last session end, and drops other starts. Synthesizes a missing start or end
	 * from the first or last event timestamp. For example, start@10, x@12, start@15, end@20, y@22
	 * gives start@10, x@12, y@22, end@20.
	 */
	private static SessionData buildSessions(List events) {
		Event stopEvent = null;
		boolean foundStart = false;
		List sessionEvents = new ArrayList();
		SessionData sessionData = new SessionData();

		sessionData.sessionId = ((Event) events.get(0)).sessionId;

		for (Object o : events) {
			Event event = (Event) o;

			// Send session start only if not previously sent
			if (event.name.equalsIgnoreCase("__/session/start") && !foundStart) {
				// startTime and endTime are set only from recorded start and end events, never
				// from synthesized ones.
				sessionData.startTime = event.timestamp;
				foundStart = true;

				// Add it to the session list
				sessionEvents.add(event);
			} else if (event.name.equalsIgnoreCase("__/session/end")) {
				// Last session end detected, schedule it to be sent later
				stopEvent = event;

			}

			// Event not session, append it to event list
			else if (!event.name.equalsIgnoreCase("__/session/start")) {
				sessionEvents.add(event);
			}
		}

		// If there's no session start event, construct and add it
		if (!foundStart) {
			Event firstEvent = (Event) events.get(0);

			sessionEvents.add(0, new Event(firstEvent.timestamp, "__/session/start", new HashMap()));
		}

		// Append the session end event, constructing it if none was found
		if (stopEvent != null) {
			sessionData.endTime = stopEvent.timestamp;
			sessionEvents.add(stopEvent);
		} else {
			Event lastEvent = (Event) events.get(events.size() - 1);

			sessionEvents.add(new Event(lastEvent.timestamp, "__/session/end", new HashMap()));
		}

		// Update session event list in session data
		sessionData.events = sessionEvents;

		// Clear session events; we won't need them anymore
		events.clear();

		return sessionData;
	}
}
