/*
 * Drives the interstitial promotion screen through the activity lifecycle. onCreate wires the
 * close and call-to-action buttons, queues the entrance animation on a fresh start and reports the
 * presentation. onStart runs its setup once: it loads the icon, defers pager setup to
 * LayoutReadyListener, and starts two main-looper tasks. One task counts down until closing is
 * allowed; the other slides the screenshot pager back and forth. The fields below are shared,
 * package-visible state read and written by these tasks, by the layout and page-change listeners,
 * and by the collage and entrance listeners. onDestroy stops both tasks.
 */
package com.quaderia.sdk.internal.interstitial;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.support.v4.view.ViewPager;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.quaderia.sdk.dependencies.imageloader.core.ImageRequest;
import com.quaderia.sdk.dependencies.imageloader.core.listener.ImageLoadListener;
import com.quaderia.sdk.dependencies.imageloader.core.request.ImageDisplayRequest;
import com.quaderia.sdk.dependencies.imageloader.core.request.ImageScaleType;
import com.quaderia.sdk.internal.BusHolder;
import com.quaderia.sdk.internal.SdkCore;
import com.quaderia.sdk.internal.promo.PromotionLoader;
import com.quaderia.sdk.internal.promo.TrackPromotionClick;
import com.quaderia.sdk.internal.promo.model.Breakpoint;
import com.quaderia.sdk.internal.promo.model.InterstitialPromotion;
import com.quaderia.sdk.internal.promo.model.properties.PromotionImage;
import com.quaderia.sdk.internal.requests.Tracker;
import com.quaderia.sdk.internal.ui.PromotionLifecycleHandler;
import com.quaderia.sdk.internal.utils.ImageLoaderHolder;
import com.quaderia.sdk.internal.utils.UiUtils;
import com.quaderia.sdk.internal.utils.concurrent.TaskExecutor;
import com.quaderia.sdk.internal.views.SpinnerDrawable;
import com.quaderia.sdk.promotion.PromotionActivity;

public final class InterstitialController extends PromotionLifecycleHandler {

	final InterstitialPromotion promotion;
	final PromotionActivity activity;
	final InterstitialViews views;

    /**
     * Milliseconds, taken from the promotion in onStart; it is added to startTime to find when
     * closing becomes allowed.
     */
    int closeDelay = 0;
	/**
	 * Starts true and becomes false in onStart only if a countdown is needed; CountdownTask sets
	 * it back to true.
	 */
	boolean closeEnabled = true;
    /**
     * Current auto-slide direction, flipped by AutoSlideTask at either end of the pager.
     */
    boolean forward = true;
    /**
     * Set before each automatic page change so onPageSelected can tell it apart from a user swipe,
     * which resets the timer.
     */
    boolean programmaticScroll = true;
    /**
     * Makes onCloseRequested act only once, so repeated taps do not start a second exit animation.
     */
    private boolean dismissed;
	/**
	 * Last pager scroll state, written by the page-change listener and read by AutoSlideTask.
	 */
	int scrollState;

	/**
	 * Non-null also marks that onStart has already done its one-time setup.
	 */
	Handler countdownHandler;
	long startTime;

	private CountdownTask countdownTask;
    Handler autoSlideHandler;
	AutoSlideTask autoSlideTask;
	/**
	 * Milliseconds between automatic slides; zero or less disables auto-sliding.
	 */
	int slideInterval;

	/**
	 * Stays null when LayoutReadyListener builds no collage; the scroll listener checks for that.
	 */
	ImageCollage collage;

	/**
	 * Creates a new instance of the {@link InterstitialController}.
	 */
	public InterstitialController(
			Activity activity,
			InterstitialViews views,
			InterstitialPromotion promotion) {
		this.activity = (PromotionActivity) activity;
		this.views = views;
		this.promotion = promotion;

        this.dismissed = false;
	}


	/* (non-Javadoc)
     * @see com.quaderia.sdk.internal.ui.PromotionLifecycleHandler#onCreate(android.os.Bundle, long)
     */
    @Override
    public final void onCreate(
            final Bundle state,
            final long showTime) {
        // Captured here so the click listener uses the same breakpoint that was shown.
        final Breakpoint breakpoint = activity.getBreakpoint();
		views.closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				onCloseRequested();
			}
		});

		views.actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SdkCore.getInstance();
                PromotionLoader manager = SdkCore.getPromotionManager();
				String breakpointName = breakpoint.name;
				InterstitialPromotion thePromotion = promotion;
				boolean fromCache = breakpoint.fromCache;
				long shownAt = showTime;
                // Worked out before the store is opened, and passed along with the click-tracking
                // task.
                boolean canOpen =
                        UiUtils.canOpenStore(
                                activity,
                                promotion.target.packageName,
                                promotion.target.storeUrl);
				TrackPromotionClick trackClick = 
						new TrackPromotionClick(
										manager,
										breakpointName,
										thePromotion,
										fromCache,
										shownAt,
										canOpen
										);
				// Tracking runs on the executor while the store opens right away on this thread.
				TaskExecutor.getInstance().execute(trackClick);
				UiUtils.openStore(
						activity,
						promotion.target.packageName,
						promotion.target.storeUrl);
			}
		});

		startTime = showTime;
        // The entrance animation runs only on a fresh creation, not when the activity is restored
        // from saved state.
        if (state == null) {
            views.root
                    .getViewTreeObserver()
                    .addOnPreDrawListener(new EntranceAnimationListener(this));
        }

		SdkCore.getInstance();
        PromotionLoader manager = SdkCore.getPromotionManager();
		manager.reportPresentation(
				activity.getBreakpoint(),
				showTime,
				null
				);
	}

	/* (non-Javadoc)
     * @see com.quaderia.sdk.internal.ui.PromotionLifecycleHandler#onStart()
     */
    @Override
    public final void onStart() {
		// Runs on every resume; the icon, the layout listener and the timed tasks are set up on the
		// first run only, and keep running until onDestroy.
		if (countdownHandler != null) {
			return;
		}
		if (promotion.icon != null) {
            PromotionImage icon = promotion.icon;
			// The spinner and the icon request both use a 60 dp square, scaled by screen density.
			final int spinnerSize = UiUtils.scaleInt(60, activity.getResources().getDisplayMetrics().density);
            final SpinnerDrawable spinner = new SpinnerDrawable(activity.getResources(), spinnerSize);
			views.iconView.setImageDrawable(spinner);

			DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
			optionsBuilder.cacheOnDisk(true);
			optionsBuilder.cacheInMemory(true);
			DisplayImageOptions options = optionsBuilder.build();
            ImageRequest request;
			if (icon.resizable) {
				ImageRequest.Builder requestBuilder =
						new ImageRequest.Builder(icon.url, icon.width, icon.height)
								.scale(icon.scale);
				// Only resizable icons ask for the glow effect.
				requestBuilder.glow = true;
				request = requestBuilder.build();
			} else {
				request = new ImageRequest.Builder(icon.url).build();
			}
			ImageDisplayRequest imageRequest = 
					new ImageDisplayRequest(
							request,
							spinnerSize,
							spinnerSize,
							ImageScaleType.FIT);
			imageRequest.options = options;
			imageRequest.listener = new ImageLoadListener() {
				@Override
				public void onLoaded(
						String uri,
						View view,
						Bitmap bitmap,
						LoadedFrom loadedFrom) {
					super.onLoaded(uri, view, bitmap, loadedFrom);

					// The loaded icon replaces the spinner's animation inside the same drawable.
					spinner.setBitmap(bitmap);
				}
			};
			ImageLoaderHolder.getImageLoader().display(imageRequest);
		} else {
			views.iconView.setVisibility(View.GONE);
		}


        // Pager setup needs measured sizes, so it waits for the first global layout.
        views.pager.getViewTreeObserver().addOnGlobalLayoutListener(new
                LayoutReadyListener(this));
        countdownHandler = new Handler(activity.getMainLooper());
        closeDelay = promotion.closeCountdown;
		if (closeDelay > 0) {
			closeEnabled = false;
			countdownTask = new CountdownTask();
			// Posted at once, so the button shows the countdown number from the first frame.
			countdownHandler.post(countdownTask);
		}

        autoSlideHandler = new Handler(activity.getMainLooper());
        slideInterval = promotion.advanceInterval;
		if (slideInterval > 0) {
			autoSlideTask = new AutoSlideTask();
			// The first slide happens one full interval after start.
			autoSlideHandler.postDelayed(autoSlideTask, slideInterval);
		}
	}

	/* (non-Javadoc)
     * @see com.quaderia.sdk.internal.ui.PromotionLifecycleHandler#onDestroy()
     */
    @Override
    public final void onDestroy() {
		// Requires onStart to have run, because both handlers are created there. Setting
		// autoSlideHandler to null makes onPageSelected stop rescheduling slides.
		countdownHandler.removeCallbacksAndMessages(null);
		countdownHandler = null;
		autoSlideHandler.removeCallbacksAndMessages(null);
		autoSlideHandler = null;
		views.pageIndicator.setOnPageChangeListener(null);
	}

	/* (non-Javadoc)
     * @see com.quaderia.sdk.internal.ui.PromotionLifecycleHandler#onPause()
     */
    @Override
    public final void onPause() {
        //nothing needed to be done here
	}

    /**
     * Called when the user requests that the interstitial be closed. Once closing is allowed,
     * plays the exit animation and finishes the activity.
     * 
     * @return always {@code false}.
     */
    @Override
    public final boolean onCloseRequested() {
        // Taps are ignored while the countdown is still running and after the first accepted
        // close.
        if (closeEnabled && !dismissed) {
            dismissed = true;
            BusHolder.getBus().post(
					new Tracker.CategoryName(activity.getBreakpoint().name));
            // Slides the root down by its own height over 200 ms, and finishes the activity only
            // when the animation ends.
            ViewPropertyAnimator.animate(views.root).setDuration(200).setInterpolator(
                    new AccelerateDecelerateInterpolator()).setListener(
					new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator anim) {
							activity.finish();
						};
					}).translationY(views.root.getHeight());

			return false;
		} else {
			return false;
		}
	}

    /* (non-Javadoc)
     * @see com.quaderia.sdk.internal.ui.PromotionLifecycleHandler#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Nothing to do here
    }

    protected final class CountdownTask implements Runnable {

		@Override
        public void run() {
			// The time remaining. For example, 2300 ms shows "3" and 400
			// ms shows "1"; zero or less switches to the close sign and enables closing.
			long remaining =
					(startTime + closeDelay) - System.currentTimeMillis();
			// The displayed number changes only at whole-second steps, so the text is replaced,
			// and its size set, only when the number changes.
			if (remaining > 0) {
				CharSequence text = String.valueOf((remaining / 1000) + 1);
				if (!text.equals(views.closeButton.getText())) {
					views.closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					views.closeButton.setText(text);
				}
			} else {
				views.closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
				views.closeButton.setText("\u00D7");
				closeEnabled = true;
			}
			// Keeps ticking every 500 ms, even after closing is enabled, until onDestroy clears
			// the handler.
			countdownHandler.postDelayed(this, 500);
		}

	}

	protected final class AutoSlideTask implements Runnable {
			@Override
            public void run() {
				// For example, with three pages, going forward at position 2 flips the direction,
				// so this run moves to position 1.
				final int position =
						views.pager.getCurrentItem();
				// Reverse direction at either end
				if ((forward && (position == views.pager.getAdapter().getCount()
                        - 1)) || (!forward && (position == 0))) {
					forward = !forward;
				}

				// If the user is dragging or the pager is settling, this run skips the slide but
				// still reschedules.
				if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
					// Only slide while the pager is idle
					if (forward) {
						programmaticScroll = true;
						views.pager.setCurrentItem(position + 1, true);
					} else {
						programmaticScroll = true;
						views.pager.setCurrentItem(position - 1, true);
					}
				}
				// Reschedule
				autoSlideHandler.postDelayed(this, slideInterval);
			}
	}

}
