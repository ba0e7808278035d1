/*
 * Acts as the SDK's static hub: it holds the shared session, listener, promotion, dock, crash and
 * push-registration objects, creates the single SdkCore instance on initialization, and exposes
 * entry points for promotions, docks and listeners. The constructor installs the crash handler,
 * registers on the event bus, sets up providers and queues SdkInitializer. The bus later calls the
 * @Subscribe methods, which set sessionReady and post the initialized or failed event. Showing a
 * promotion runs on the task executor and prefers cached breakpoints when the loader's cache is
 * on.
 */
package com.quaderia.sdk.internal;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import com.quaderia.sdk.SDKNotInitializedException;
import com.quaderia.sdk.XplodeListener;
import com.squareup.otto.Subscribe;
import com.quaderia.sdk.internal.analytics.AnalyticsAgent;
import com.quaderia.sdk.internal.analytics.AnalyticsEvents;
import com.quaderia.sdk.internal.requests.Tracker.LabelName;
import com.quaderia.sdk.internal.requests.Tracker.ScreenName;
import com.quaderia.sdk.internal.requests.SessionEvents.SdkInitializationFailedEvent;
import com.quaderia.sdk.internal.requests.SessionEvents.SessionFailedEvent;
import com.quaderia.sdk.internal.requests.SessionEvents.StartEvent;
import com.quaderia.sdk.internal.requests.SessionEvents.SdkInitializedEvent;
import com.quaderia.sdk.internal.events.GcmRegistrationListener;
import com.quaderia.sdk.internal.network.tasks.LoadPromotionTask;
import com.quaderia.sdk.internal.promo.PromotionCache;
import com.quaderia.sdk.internal.promo.PromotionLoader;
import com.quaderia.sdk.internal.promo.model.Breakpoint;
import com.quaderia.sdk.internal.promo.model.properties.BreakpointSettings;
import com.quaderia.sdk.internal.promo.dock.DockManager;
import com.quaderia.sdk.internal.promo.dock.PromotionDock;
import com.quaderia.sdk.internal.utils.CrashReporter;
import com.quaderia.sdk.internal.utils.ImageLoaderHolder;
import com.quaderia.sdk.internal.utils.SdkDataProvider;
import com.quaderia.sdk.internal.utils.UrlProvider;
import com.quaderia.sdk.internal.utils.tasks.ReportTask;
import com.quaderia.sdk.internal.utils.concurrent.TaskExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SdkCore {
	/**
	 * Created at most once, under lock, by initializeForPlatform; getInstance's final return is
	 * its only read outside the lock.
	 */
	static SdkCore instance = null;
	static final Object lock = new Object();
	AtomicBoolean initialized;

	static Context appContext;
	static SessionManager sessionManager;
	static ListenerRegistry listenerRegistry;
	static PromotionLoader promotionManager;
	public static DockManager dockManager;
	static CrashReporter crashReporter;
	static GcmRegistrationListener gcmRegistrationListener;



	static {
		sessionManager = new SessionManager();
		listenerRegistry = new ListenerRegistry();
		promotionManager = new PromotionLoader();
		dockManager = new DockManager();
		gcmRegistrationListener = new GcmRegistrationListener();
		crashReporter = new CrashReporter();
	}



	public static void initialize(Context context, String appHandle, String secret) {
		initializeForPlatform(context, appHandle, secret, "native");
	}


	public static void initializeForPlatform(Context context, String appHandle, String secret, String platform) {
		// Any platform other than unity, corona or air, null included, is recorded as native.
		if (!"unity".equals(platform) && !"corona".equals(platform) && !"air".equals(platform)) {
			platform = "native";
		}
		synchronized (lock) {
			// Credentials are checked before the instance test, so empty ones throw even after a
			// successful initialization.
			if (appHandle == null || appHandle.length() == 0 || secret == null || secret.length() == 0) {
				throw new SDKNotInitializedException("AppHandle and Secret must not be EMPTY!");
			}
			// Later calls change nothing: the first context, credentials and platform stay in
			// effect.
			if (instance != null) {
				return;
			}
			instance = new SdkCore(context, appHandle, secret, platform);
		}
		// This calls back into initializeForPlatform with native, and that call finds the instance
		// already set and returns at the check above, so it adds no work.
		initialize(context, appHandle, secret);
	}


	public static SdkCore getInstance() {
		synchronized (lock) {
			if (instance == null) {
				throw new SDKNotInitializedException("SDK has not been initialized! Call initialize() before use.");
			}
		}
		return instance;
	}


	/**
	 * Construction alone is not enough: sessionReady turns true only when a session start or
	 * session failure arrives on the bus.
	 */
	public static boolean isInitialized() {
		synchronized (lock) {
			return (instance != null && instance.sessionReady.get());
		}
	}



	AtomicBoolean sessionReady;
	public boolean promotionShowing;

	public int promotionOrientation = Configuration.ORIENTATION_UNDEFINED;



	private SdkCore(Context context, String appHandle, String secret, String platform) {
		// Only the application context is kept in the static field, not the context passed in.
		appContext = context.getApplicationContext();

		this.sessionReady = new AtomicBoolean(false);
		this.initialized = new AtomicBoolean(false);
		this.promotionShowing = false;

		{
			// The previous default handler is stored in the reporter before the reporter's own
			// handler replaces it, so the reporter keeps a reference to what it displaced.
			CrashReporter handler = crashReporter;
			Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			handler.defaultHandler = defaultHandler;
			Thread.setDefaultUncaughtExceptionHandler(handler.crashHandler);
		}

		// Registration happens before the initializer task is queued, so this instance is already
		// subscribed when that task starts.
		BusHolder.getBus().register(this);

		int version = -1;
		try {
			version = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// version stays -1
		}

		SdkDataProvider.initialize(appContext, appHandle, secret, version, platform);
		UrlProvider.initialize(appContext);
		AnalyticsAgent.initialize(context.getApplicationContext());

		// Session setup runs on the task executor, so the constructor, which runs while the lock
		// is held, returns without waiting for it.
		TaskExecutor.getInstance().execute(new SdkInitializer(appContext, sessionManager));
		ImageLoaderHolder.initImageLoaderAsync(appContext);
	}


	public static void postTask(String event) {
		// Each call queues one ReportTask with the shared application context.
		TaskExecutor.getInstance().execute(new ReportTask(appContext, event));
	}


	public static void showPromotion(final Activity activity, String breakpoint) {
		// A null or empty name falls back to _default before validation.
		final String validName = TextUtils.isEmpty(breakpoint) ? "_default" : breakpoint;

		if (activity == null) {
			throw new IllegalArgumentException("Activity argument must not be null!");
		}

		final PromotionLoader loaderRef = promotionManager;

		// Letters, digits, underscores, hyphens and colons pass, so level-1:end is shown, while my
		// promo, with its space, is only logged.
		if (!(validName != null && validName.matches("^[a-zA-Z0-9]*[_\\-a-zA-Z0-9\\:]*$"))) {
			Log.e("Xplode.PromotionHandler", "Tried to show promotion for invalid breakpoint name: " + validName);
			return;
		}

		TaskExecutor.getInstance().execute(new Runnable() {
			public final void run() {
				Map<String, Integer> multi;
				Breakpoint breakpoint;

				multi = new HashMap<String, Integer>();
				// With caching on, a cached breakpoint of this name is shown and nothing else
				// happens. Otherwise a cached _default is shown while this name is requested. If
				// _default is missing too, both _default and this name are requested, each with a
				// count of 1.
				if (loaderRef.useCache) {
					breakpoint = PromotionLoader.getBreakpoint(activity, validName);
					if (breakpoint != null) {
						new StringBuilder("Showing promotion [").append(breakpoint.name).append("] from cache...");
						loaderRef.showPromotion(activity, breakpoint, false);
						return;
					}
					breakpoint = PromotionLoader.getBreakpoint(activity, "_default");
					if (breakpoint != null) {
						new StringBuilder("Showing promotion [").append(breakpoint.name).append("] from cache...");
						loaderRef.showPromotion(activity, breakpoint, false);
					} else {
						multi.put("_default", Integer.valueOf(1));
					}
					multi.put(validName, Integer.valueOf(1));
					if (multi.size() > 0) {
						new StringBuilder("Caching promotion [").append(validName).append("] ...");
						loaderRef.requestMultiPromotions(activity, multi);
					}
					return;
				}

				// With caching off, a LoadPromotionTask for this name's promotion URL is scheduled
				// on the loader.
				String url = UrlProvider.getInstance().getPromotionUrl(validName, 0);

				LoadPromotionTask task = new LoadPromotionTask(url, activity, validName, 0);
				loaderRef.scheduleRequest(activity, task);
			}
		});
	}


	public static boolean hasCachedPromotion(String name) {
		boolean found = false;
		if (name != null) {
			PromotionCache.getInstance();
			// A breakpoint counts as cached when a file of that exact name exists in the
			// breakpoints directory; a null name gives false.
			found = new File(PromotionCache.getBreakpointsDir(appContext), name).exists();
		}
		return found;
	}


	public static boolean isDockShown(Activity activity) {
		if (activity == null) {
			throw new IllegalArgumentException("Activity argument must not be null!");
		}
		PromotionDock dock = dockManager.getDock(activity);
		// True only when a dock exists for the activity and its shown flag is set.
		return (dock != null && dock.shown);
	}


	public static boolean hasDock(Activity activity) {
		if (activity == null) {
			throw new IllegalArgumentException("Activity argument must not be null!");
		}
		// Unlike isDockShown, this is true for any dock in the manager's map, shown or not.
		PromotionDock dock = (PromotionDock) dockManager.docks.get(DockManager.buildDockKey(activity));
		return (dock != null);
	}



	public static void flushPromotions() {
		promotionManager.cancelPendingRequests();
	}


	public static Context getContext() {
		return appContext;
	}


	public static PromotionLoader getPromotionManager() {
		return promotionManager;
	}



	public static SessionManager getSessionManager() {
		return sessionManager;
	}


	public static ListenerRegistry getListenerRegistry() {
		return listenerRegistry;
	}


	public static DockManager getDockManager() {
		return dockManager;
	}


	public static GcmRegistrationListener getGcmRegistrationListener() {
		return gcmRegistrationListener;
	}


	@Subscribe
	public final void sessionAvailable(StartEvent event) {
		// initialized only records that a session has started at least once.
		if (!initialized.get()) {
			initialized.set(true);
		}
		// SdkInitializedEvent is posted only on the first transition of sessionReady, whichever of the two
		// session handlers gets there first.
		if (!sessionReady.getAndSet(true)) {
			BusHolder.getBus().post(new SdkInitializedEvent(event.session));
		}
		// cache_breakpoints defaults to true when unset, and then the loader is called with a null
		// map; otherwise only expired cache entries are refreshed.
		boolean flag = PreferencesProvider.getPreferences(appContext).getBoolean("cache_breakpoints", true);
		if (flag) {
			promotionManager.requestMultiPromotions(appContext, null);
		} else {
			PromotionCache.getInstance();
			String[] files = PromotionCache.getBreakpointsDir(appContext).list();
			List<String> expired = new ArrayList<String>();
			for (String name : files) {
				BreakpointSettings props = PromotionCache.loadBreakpointSettings(appContext, name);
				// An entry with no readable settings, or whose cacheExpiration in milliseconds is
				// already behind the current time, is deleted and queued for a fresh request.
				if (props == null || System.currentTimeMillis() > props.cacheExpiration) {
					(new File(PromotionCache.getBreakpointsDir(appContext), name)).delete();
					expired.add(name);
				}
			}
			if (expired.size() > 0) {
				// Each expired name is requested with a count of 1, all in a single call.
				Map<String, Integer> multi = new HashMap<String, Integer>();
				for (String name : expired) {
					multi.put(name, 1);
				}
				promotionManager.requestMultiPromotions(appContext, multi);
			}
		}
	}


	@Subscribe
	public final void sessionUnavailable(SessionFailedEvent event) {
		// This also marks the session ready, so isInitialized() becomes true after a reset too.
		// SdkInitializationFailedEvent is posted only if no session event came first.
		if (!sessionReady.getAndSet(true)) {
			BusHolder.getBus().post(new SdkInitializationFailedEvent());
		}
	}

	@Subscribe
	public final void promotionOpen(ScreenName event) {
		// promotionShowing is set by ScreenName events and cleared by LabelName events.
		promotionShowing = true;
	}

	@Subscribe
	public final void promotionClose(LabelName event) {
		promotionShowing = false;
	}


	public static void addListener(XplodeListener listener) {
		ListenerRegistry registry = listenerRegistry;
		// Additions and removals lock the registry's list itself, so they do not interleave.
		synchronized (registry.listeners) {
			registry.listeners.add(listener);
		}
	}


	public static void removeListener(XplodeListener listener) {
		ListenerRegistry registry = listenerRegistry;
		synchronized (registry.listeners) {
			// The scan matches by identity and keeps going after a match, so every copy of a
			// listener that was added twice is removed.
			Iterator iterator = registry.listeners.iterator();
			while (iterator.hasNext()) {
				if (iterator.next() == listener) {
					iterator.remove();
				}
			}
		}
	}



	public static void attachActivity(Activity activity) {
		if (activity == null) {
			throw new IllegalArgumentException("Activity argument must not be null!");
		}
		// Attaching starts an analytics session for the activity, and detachActivity ends it.
		AnalyticsEvents.startSession(activity);
	}


	public static void detachActivity(Activity activity) {
		if (activity == null) {
			throw new IllegalArgumentException("Activity argument must not be null!");
		}
		AnalyticsEvents.endSession(activity);
	}

}
