/*
 * Controls the recommended-apps screen through PromotionActivity's lifecycle. onCreate binds the
 * adapter to the pager, wires close clicks, registers on the event bus and, on a fresh start,
 * reports the presentation. onPageLoaded then takes further pages from the bus and hands them to
 * the adapter on the main thread. onPause flushes seen app ids to a badge task, and onDestroy
 * unregisters from the bus. The promotion object is shared with the adapter, so its page and
 * cursor are advanced in place.
 */
package com.quaderia.sdk.internal.recommendedapps;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.quaderia.sdk.internal.BusHolder;
import com.quaderia.sdk.internal.SdkCore;
import com.quaderia.sdk.internal.promo.PromotionLoader;
import com.quaderia.sdk.internal.promo.RecommendedBadgeRunnable;
import com.quaderia.sdk.internal.promo.model.Promotion;
import com.quaderia.sdk.internal.promo.model.RecommendedAppsPromotion;
import com.quaderia.sdk.internal.requests.Tracker;
import com.quaderia.sdk.internal.ui.PromotionLifecycleHandler;
import com.quaderia.sdk.internal.utils.concurrent.TaskExecutor;
import com.quaderia.sdk.promotion.PromotionActivity;
import com.squareup.otto.Subscribe;

import java.util.Set;

/**
 * Drives the recommended apps screen. It pages through the apps with a RecommendedAppsAdapter,
 * appends the further pages the adapter's loading card requests, marks the apps the user has seen
 * and reports them, and closes the screen when the filler or the banner is tapped. The activity
 * passed in must be a PromotionActivity.
 */
public final class RecommendedAppsController extends PromotionLifecycleHandler {

	/**
	 * Cast once in the constructor; its breakpoint name identifies this screen in every bus event
	 * posted and every event filtered.
	 */
	final PromotionActivity activity;
	final RecommendedAppsViews views;
	/**
	 * Shared with the adapter: onPageLoaded updates its currentPage and cursor so the next request
	 * continues from the page just received.
	 */
	final RecommendedAppsPromotion promotion;
	/**
	 * Whether the screen was opened from the calling activity's promotion dock, and whether that
	 * dock sits at the top. The layout built by PromotionActivity already reflects both.
	 */
	final boolean fromDock;
	final boolean dockOnTop;
	/**
	 * Key of the calling activity's dock, as passed in the activity's extras.
	 */
	final String dockKey;
	/**
	 * Height in dp of the calling activity's dock, 0 without one.
	 */
	final int dockHeight;

	/**
	 * The manager returned by SdkCore.getPromotionManager, used for the presentation report and
	 * the badge requests.
	 */
	final PromotionLoader loader;
	/**
	 * Created in onCreate; onPause and onPageLoaded dereference it, so they rely on onCreate
	 * having run first.
	 */
	RecommendedAppsAdapter adapter;
	long startTime;
	/**
	 * Guards onCloseRequested, so the close event and finish happen once even if the filler, the
	 * banner and Back all fire.
	 */
	private boolean dismissed;

	public RecommendedAppsController(Activity activity, RecommendedAppsViews views, RecommendedAppsPromotion promotion,
			boolean fromDock, boolean dockOnTop, String dockKey, int dockHeight) {
		// The cast throws ClassCastException for any other Activity subclass.
		this.activity = (PromotionActivity) activity;
		this.views = views;
		this.promotion = promotion;
		this.fromDock = fromDock;
		this.dockOnTop = dockOnTop;
		this.dockKey = dockKey;
		this.dockHeight = dockHeight;
		// The result is discarded; only the static getPromotionManager result is kept.
		SdkCore.getInstance();
		loader = SdkCore.getPromotionManager();
		dismissed = false;
	}

	/* (non-Javadoc)
	 * @see com.quaderia.sdk.internal.ui.PromotionLifecycleHandler#onCreate(android.os.Bundle, long)
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState, long presentedTime) {
		startTime = presentedTime;

		// The presented time goes to the adapter, which passes it on to the install clicks of all
		// its apps.
		adapter = new RecommendedAppsAdapter(activity, promotion, views.viewPager, presentedTime);
		views.viewPager.setAdapter(adapter);
		// Marks each page as it becomes selected, so only pages the user actually reaches count as
		// seen.
		views.viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int page) {
				adapter.markSeen(page);
			}
		});
		// No selection event arrives for the first page, so its apps are marked here.
		adapter.markSeen(views.viewPager.getCurrentItem());

		View.OnClickListener closeListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCloseRequested();
			}
		};
		// The filler and the banner close the screen through the same guarded path as Back.
		views.filler.setOnClickListener(closeListener);
		views.banner.root.setOnClickListener(closeListener);

		// Receives the further pages the adapter's loading card requests.
		BusHolder.getBus().register(this);

		// The screen appears without an entrance animation, so it counts as open straight away. A
		// re-created screen already posted this and reported the presentation; the apps seen go to
		// the badge request on pause.
		if (savedInstanceState == null) {
			// ActionName with the breakpoint name is the open event; skipping it on re-creation
			// keeps a rotation from counting as a second presentation.
			BusHolder.getBus().post(new Tracker.ActionName(activity.getBreakpoint().name));
			// The same presentedTime handed to the adapter is reported here, so the presentation
			// and its install clicks share one timestamp.
			loader.reportPresentation(activity.getBreakpoint(), presentedTime, null);
		}
	}

	/**
	 * Takes a further page of this breakpoint's apps. Pages are loaded with load type 2, which
	 * PromotionLoader neither caches nor shows. Runs on the posting thread; the adapter is changed
	 * on the main thread.
	 */
	@Subscribe
	public final void onPageLoaded(Tracker.ViewState state) {
		// Every registered screen receives every ViewState post, so events for other load types or
		// other breakpoints are ignored.
		if (state.loadType != 2 || !activity.getBreakpoint().name.equals(state.breakpointName)) {
			return;
		}
		// Promotion.create chooses the subclass from the JSON; any other type, or a null result,
		// fails the instanceof check and is dropped.
		Promotion loaded = Promotion.create(state.promotionJson);
		if (!(loaded instanceof RecommendedAppsPromotion)) {
			return;
		}
		RecommendedAppsPromotion page = (RecommendedAppsPromotion) loaded;
		// The adapter requests the page after currentPage with this cursor, so both move on to the
		// page just loaded.
		promotion.currentPage = page.currentPage;
		promotion.cursor = page.cursor;
		// LoadMoreTask receives the adapter, the page and its recommendations; the shared
		// promotion was updated on this thread before the task is queued.
		TaskExecutor.getInstance().post(new LoadMoreTask(adapter, page, page.recommendations));
	}

	/* (non-Javadoc)
	 * @see com.quaderia.sdk.internal.ui.PromotionLifecycleHandler#onStart()
	 */
	@Override
	public final void onStart() {
		// Nothing to do here
	}

	/* (non-Javadoc)
	 * @see com.quaderia.sdk.internal.ui.PromotionLifecycleHandler#onPause()
	 */
	@Override
	public final void onPause() {
		// The apps seen since the last pause go to the badge request, which counts them as read.
		Set seenIds = adapter.drainSeenIds();
		// An empty set is skipped, so a pause with nothing new seen sends no badge request.
		if (seenIds.size() != 0) {
			// Runs on the background pool, off the main thread.
			TaskExecutor.getInstance().execute(new RecommendedBadgeRunnable(loader, seenIds));
		}
	}

	/* (non-Javadoc)
	 * @see com.quaderia.sdk.internal.ui.PromotionLifecycleHandler#onDestroy()
	 */
	@Override
	public final void onDestroy() {
		// Matches the register in onCreate; a subscriber left registered would keep receiving
		// pages after the activity is gone.
		BusHolder.getBus().unregister(this);
	}

	/**
	 * Posts the will-close event and finishes the activity, once.
	 *
	 * @return always {@code false}.
	 */
	@Override
	public final boolean onCloseRequested() {
		if (!dismissed) {
			dismissed = true;
			// The flag set just before makes this post and finish happen only on the first call.
			BusHolder.getBus().post(new Tracker.CategoryName(activity.getBreakpoint().name));
			activity.finish();
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.quaderia.sdk.internal.ui.PromotionLifecycleHandler#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		// Nothing to do here
	}
}
