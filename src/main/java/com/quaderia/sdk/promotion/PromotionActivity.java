/*
 * Builds one of three promotion screens in code from the Breakpoint parcel in the launching
 * Intent, and picks the layout by the promotion's runtime type. onCreate reads the dock flags and
 * gets the dock height from the calling activity's dock. It then builds the view tree and sets it
 * as the content view. Next it restores or sets presentedTime, and only then calls the matching
 * PromotionLifecycleHandler's onCreate. Pause, resume, destroy, back and save are all forwarded to
 * that handler, and finish posts a LabelName carrying the breakpoint's name on the shared bus.
 */
package com.quaderia.sdk.promotion;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaderia.sdk.internal.BusHolder;
import com.quaderia.sdk.internal.SdkCore;
import com.quaderia.sdk.internal.analytics.AnalyticsEvents;
import com.quaderia.sdk.internal.promo.model.Breakpoint;
import com.quaderia.sdk.internal.promo.model.GridPromotion;
import com.quaderia.sdk.internal.promo.model.InterstitialPromotion;
import com.quaderia.sdk.internal.promo.model.Promotion;
import com.quaderia.sdk.internal.promo.model.RecommendedAppsPromotion;
import com.quaderia.sdk.internal.requests.Tracker.LabelName;
import com.quaderia.sdk.internal.ui.NotificationBanner;
import com.quaderia.sdk.internal.ui.PromotionLifecycleHandler;
import com.quaderia.sdk.internal.promo.dock.PromotionDock;
import com.quaderia.sdk.internal.grid.GridPromotionPresenter;
import com.quaderia.sdk.internal.grid.PromoViewBuilder;
import com.quaderia.sdk.internal.grid.PromoViewHolder;
import com.quaderia.sdk.internal.interstitial.ButtonFactory;
import com.quaderia.sdk.internal.interstitial.InterstitialController;
import com.quaderia.sdk.internal.interstitial.InterstitialViews;
import com.quaderia.sdk.internal.recommendedapps.RecommendedAppsConfig;
import com.quaderia.sdk.internal.recommendedapps.RecommendedAppsController;
import com.quaderia.sdk.internal.recommendedapps.RecommendedAppsViews;
import com.quaderia.sdk.internal.utils.UiUtils;
import com.quaderia.sdk.internal.views.CirclePageIndicator;
import com.quaderia.sdk.internal.views.StarRatingView;
import com.quaderia.sdk.internal.views.XplodeViewPager;
import com.quaderia.sdk.internal.views.recommended_apps.RecommendedAppsViewPager;

import java.util.Locale;

/**
 * Activity that builds and presents the interface of a promotion.
 */
public class PromotionActivity extends Activity {

	/**
	 * Intent extra keys read in onCreate, so launchers must use these constants; this one holds
	 * the Parcelable Breakpoint.
	 */
	public static final String PARAM_BREAKPOINT = "p";
	/**
	 * When this boolean is absent it reads as false, and no dock height is looked up.
	 */
	public static final String PARAM_HAS_PROMOTION_DOCK = "has_p";
	public static final String PARAM_PROMOTION_DOCK_TOP = "p_top";
	/**
	 * Milliseconds; a fresh start without this extra uses the current time instead.
	 */
	public static final String PARAM_PROMOTION_DOCK_PRESENT_TIME = "p_present";
	/**
	 * Name of the calling activity, used to find its dock here and, on tablet recreation, to hide
	 * it.
	 */
	public static final String PARAM_CALLING_ACTIVITY = "c_activity";

	/**
	 * Bundle key that carries presentedTime across recreation, written in onSaveInstanceState.
	 */
	private static final String STATE_PRESENTED = "presented";

	/**
	 * Set from the intent in onCreate; finish reads its name, so it must be non-null by then.
	 */
	private Breakpoint breakpoint;
	/**
	 * Assigned in exactly one promotion branch of onCreate; each lifecycle override below calls it
	 * with no null check.
	 */
	private PromotionLifecycleHandler lifecycleHandler;
	/**
	 * Presentation time in milliseconds, passed to the handler's onCreate and saved with instance
	 * state.
	 */
	protected long presentedTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// A non-zero value forces the orientation: 2 means landscape, anything else portrait
		int promotionOrientation = SdkCore.getInstance().promotionOrientation;
		// The orientation is requested before super.onCreate; the layout below follows whatever
		// orientation the configuration reports afterwards.
		if (Configuration.ORIENTATION_UNDEFINED != promotionOrientation) {
			setRequestedOrientation((promotionOrientation == Configuration.ORIENTATION_LANDSCAPE) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		super.onCreate(savedInstanceState);

		// Used only to order and place views for phones that are not in portrait.
		int orientation = getResources().getConfiguration().orientation;

		// Java assertions run only when enabled, so missing extras otherwise show up as an
		// exception where the breakpoint is read.
		assert (getIntent().getExtras() != null);

		boolean hasPromotionDock = getIntent().getBooleanExtra(PARAM_HAS_PROMOTION_DOCK, false);
		boolean isPromotionDockTop = getIntent().getBooleanExtra(PARAM_PROMOTION_DOCK_TOP, false);
		final String callingActivity = getIntent().getStringExtra(PARAM_CALLING_ACTIVITY);

		breakpoint = getIntent().getExtras().getParcelable(PARAM_BREAKPOINT);

		assert (breakpoint != null);

		Promotion promotion = breakpoint.promotion;

		// Stays 0 if there is no dock or none is found for the calling activity; a grid or
		// recommended-apps banner with the dock flag set would then be 0 dp high.
		int promotionDockHeightDp = 0;

		if (hasPromotionDock) {
			// The returned instance is discarded; the dock is looked up by the calling activity's
			// name through the static getDockManager.
			SdkCore.getInstance();
			PromotionDock promotionDock = SdkCore.getDockManager().getDock(callingActivity);

			if (promotionDock != null) {
				promotionDockHeightDp = NotificationBanner.getBannerHeight(promotionDock.position);
			}
		}

		// Grid layout: a full-screen FrameLayout holding a RelativeLayout with the pager, the item
		// view and one or two banners.
		if (promotion instanceof GridPromotion) {
			PromoViewBuilder builder = new PromoViewBuilder(
					this,
					hasPromotionDock,
					isPromotionDockTop,
					promotionDockHeightDp
			);
			builder.gridPromotion = (GridPromotion) promotion;
			builder.orientation = orientation;
			if (builder.gridPromotion == null) {
				throw new IllegalArgumentException("You must call with(promotion) before building the interface.");
			}

			PromoViewHolder promoView = new PromoViewHolder();

			FrameLayout topContainer = new FrameLayout(builder.context);
			topContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			promoView.topContainer = topContainer;

			RelativeLayout contentLayout = new RelativeLayout(builder.context);
			contentLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			promoView.contentLayout = contentLayout;

			// Banner height in dp; 35 when there is no promotion dock
			int bannerHeight = builder.hasPromotionDock ? builder.promotionDockHeightDp : 35;
			// Created on every device, but attached here only on tablets; on phones it is added to
			// topContainer later, after the content, so it draws over it.
			NotificationBanner.BannerViews banner = NotificationBanner.createBanner(
					builder.context,
					builder.gridPromotion.topText,
					builder.gridPromotion.topTextColor,
					builder.gridPromotion.topBackgroundColor,
					bannerHeight,
					builder.isPromotionDockTop
			);
			if (UiUtils.isTablet(builder.context)) {
				// Rounded tablet banner: 12 on the first four radius values and 0 on the last
				// four; the dock banner below uses the reverse pattern.
				GradientDrawable drawable = UiUtils.createRoundedDrawable(builder.gridPromotion.topBackgroundColor,
						new float[]{12.0F, 12.0F, 12.0F, 12.0F, 0.0F, 0.0F, 0.0F, 0.0F});
				UiUtils.setBackgroundCompat(banner.root, drawable);
				contentLayout.addView(banner.root);
			}
			promoView.banner = banner;

			// A second banner of the dock's own height exists only on tablets with the dock on
			// top; the later dockBanner uses rely on this same condition.
			if (builder.isPromotionDockTop && UiUtils.isTablet(builder.context)) {
				NotificationBanner.BannerViews dockBanner = NotificationBanner.createBanner(
						builder.context,
						builder.gridPromotion.topText,
						builder.gridPromotion.topTextColor,
						builder.gridPromotion.topBackgroundColor,
						builder.promotionDockHeightDp,
						true
				);
				GradientDrawable drawable = UiUtils.createRoundedDrawable(builder.gridPromotion.topBackgroundColor,
						new float[]{0.0F, 0.0F, 0.0F, 0.0F, 12.0F, 12.0F, 12.0F, 12.0F});
				UiUtils.setBackgroundCompat(dockBanner.root, drawable);
				promoView.dockBanner = dockBanner;
			}

			// Child order decides drawing order in the RelativeLayout. Example: a phone in
			// landscape adds pager then item view, while a tablet or a portrait phone adds the
			// item view first and the pager last.
			if (!UiUtils.isTablet(builder.context) && builder.orientation != Configuration.ORIENTATION_PORTRAIT) {
				contentLayout.addView(builder.buildPagerView(promoView));
				contentLayout.addView(builder.buildItemView(promoView, builder.gridPromotion.productTitle.text, builder.gridPromotion.productTitle.color,
						builder.gridPromotion.rating, builder.gridPromotion.actionButton.text, builder.gridPromotion.actionButton.textColor,
						builder.gridPromotion.actionButton.backgroundColor));
			} else {
				contentLayout.addView(builder.buildItemView(promoView, builder.gridPromotion.productTitle.text, builder.gridPromotion.productTitle.color,
						builder.gridPromotion.rating, builder.gridPromotion.actionButton.text, builder.gridPromotion.actionButton.textColor,
						builder.gridPromotion.actionButton.backgroundColor));
				contentLayout.addView(builder.buildPagerView(promoView));
			}

			// On tablets the content is a fixed 575 by 500 dp card centred on screen, and the top
			// dock banner takes the same 575 dp width.
			if (UiUtils.isTablet(builder.context)) {
				FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
						UiUtils.scaleInt(575, builder.screenDensity), UiUtils.scaleInt(500, builder.screenDensity));
				contentParams.gravity = Gravity.CENTER;
				contentLayout.setLayoutParams(contentParams);
				if (builder.isPromotionDockTop) {
					FrameLayout.LayoutParams dockParams = new FrameLayout.LayoutParams(
							UiUtils.scaleInt(575, builder.screenDensity),
							UiUtils.scaleInt(builder.promotionDockHeightDp, builder.screenDensity),
							Gravity.CENTER_HORIZONTAL);
					promoView.dockBanner.root.setLayoutParams(dockParams);
				}
			}

			// Content first, then the phone banner and the tablet dock banner, so both banners
			// draw above the content.
			topContainer.addView(contentLayout);
			if (!UiUtils.isTablet(builder.context)) {
				topContainer.addView(banner.root);
			}
			if (builder.isPromotionDockTop && UiUtils.isTablet(builder.context)) {
				topContainer.addView(promoView.dockBanner.root);
			}

			// The presenter gets the finished views and the dock settings and drives the grid's
			// behaviour from here on.
			lifecycleHandler = new GridPromotionPresenter(
					this,
					promoView,
					(GridPromotion) promotion,
					hasPromotionDock,
					isPromotionDockTop,
					callingActivity,
					promotionDockHeightDp
			);
			setContentView(promoView.topContainer);
		} else if (promotion instanceof InterstitialPromotion) {
			// Interstitial layout: a pager behind a 90 dp header, with a page indicator, an action
			// button and an attribution line.
			ButtonFactory factory = new ButtonFactory(this);
			factory.promotion = (InterstitialPromotion) promotion;
			factory.orientation = orientation;
			if (factory.promotion == null) {
				throw new IllegalArgumentException("You must call with(promotion) before building the interface.");
			}

			InterstitialViews interstitialViews = new InterstitialViews();

			// Tablets wrap the container in a full-screen frame and fix it to a centred 575 by 500
			// dp; phones use the container itself as a full-screen root.
			RelativeLayout container = new RelativeLayout(factory.context);
			if (UiUtils.isTablet(factory.context)) {
				FrameLayout frame = new FrameLayout(factory.context);
				frame.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
						UiUtils.scaleInt(575, factory.density), UiUtils.scaleInt(500, factory.density));
				containerParams.gravity = Gravity.CENTER;
				container.setLayoutParams(containerParams);
				frame.addView(container);
				interstitialViews.root = frame;
			} else {
				container.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				interstitialViews.root = container;
			}

			XplodeViewPager pager = new XplodeViewPager(factory.context);
			pager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// Keeps two pages on each side of the current one alive, so near pages are not rebuilt
			// while swiping.
			pager.setOffscreenPageLimit(2);
			container.addView(pager);
			interstitialViews.pager = pager;

			// A 90 dp strip at the top with white at alpha 210 of 255; it is stored as collageView
			// and sits behind the header of the same height.
			FrameLayout headerFrame = new FrameLayout(factory.context);
			RelativeLayout.LayoutParams headerFrameParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.scaleInt(90, factory.density));
			headerFrameParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			headerFrame.setLayoutParams(headerFrameParams);
			container.addView(headerFrame);

			View headerBackground = new View(factory.context);
			headerBackground.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			headerBackground.setBackgroundColor(Color.argb(210, 255, 255, 255));
			headerFrame.addView(headerBackground);
			interstitialViews.collageView = headerBackground;

			TextView closeButton = new TextView(factory.context);
			// Fixed ids let RelativeLayout rules point at views; the landscape action button is
			// placed left of this id.
			closeButton.setId(100);
			int closeSize = UiUtils.scaleInt(35, factory.density);
			RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, UiUtils.scaleInt(35, factory.density));
			closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			closeButton.setMinWidth(closeSize);
			closeButton.setLayoutParams(closeParams);
			closeButton.setTextColor(Color.argb(60, 0, 0, 0));
			closeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26.0F);
			closeButton.setGravity(Gravity.CENTER);
			closeButton.setIncludeFontPadding(false);
			closeButton.setTypeface(null, Typeface.BOLD);
			closeButton.setText("\u00d7");
			interstitialViews.closeButton = closeButton;

			String caption = factory.promotion.productDetail;
			String title = factory.promotion.productTitle;
			// Boxed Float, so it may be null; the star rating view is created only when it is set.
			Float rating = factory.promotion.rating;

			RelativeLayout header = new RelativeLayout(factory.context);
			header.setId(700);
			RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.scaleInt(90, factory.density));
			headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			header.setLayoutParams(headerParams);

			ImageView icon = new ImageView(factory.context);
			icon.setId(701);
			RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
					UiUtils.scaleInt(60, factory.density), UiUtils.scaleInt(60, factory.density));
			iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
			iconParams.setMargins(UiUtils.scaleInt(16, factory.density), 0, 0, 0);
			icon.setLayoutParams(iconParams);
			header.addView(icon);
			interstitialViews.iconView = icon;

			TextView captionView = new TextView(factory.context);
			captionView.setId(702);
			RelativeLayout.LayoutParams captionParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// The caption sits right of the icon at its top edge, and the title sits below the
			// caption, so the two stack beside the icon.
			captionParams.addRule(RelativeLayout.RIGHT_OF, icon.getId());
			captionParams.addRule(RelativeLayout.ALIGN_TOP, icon.getId());
			captionParams.setMargins(UiUtils.scaleInt(12, factory.density), 0, UiUtils.scaleInt(16, factory.density), 0);
			captionView.setLayoutParams(captionParams);
			captionView.setTypeface(null, Typeface.BOLD);
			captionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
			captionView.setSingleLine();
			captionView.setEllipsize(TextUtils.TruncateAt.END);
			captionView.setIncludeFontPadding(false);
			captionView.setText(caption);
			header.addView(captionView);
			interstitialViews.captionView = captionView;

			TextView titleView = new TextView(factory.context);
			titleView.setId(703);
			RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			titleParams.addRule(RelativeLayout.RIGHT_OF, icon.getId());
			titleParams.addRule(RelativeLayout.BELOW, captionView.getId());
			titleParams.setMargins(UiUtils.scaleInt(12, factory.density), 0, UiUtils.scaleInt(8, factory.density), 0);
			titleView.setLayoutParams(titleParams);
			titleView.setTypeface(null, Typeface.BOLD);
			titleView.setTextColor(Color.BLACK);
			titleView.setSingleLine(true);
			titleView.setEllipsize(TextUtils.TruncateAt.END);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0F);
			titleView.setText(title);
			header.addView(titleView);
			interstitialViews.titleView = titleView;

			// Without a rating, ratingView in interstitialViews is left unset, so its users must
			// expect it missing.
			if (rating != null) {
				StarRatingView ratingView = new StarRatingView(factory.context);
				RelativeLayout.LayoutParams ratingParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				ratingParams.addRule(RelativeLayout.BELOW, titleView.getId());
				ratingParams.addRule(RelativeLayout.ALIGN_LEFT, titleView.getId());
				ratingParams.setMargins(0, UiUtils.scaleInt(2, factory.density), 0, 0);
				ratingView.setLayoutParams(ratingParams);
				ratingView.setRating(rating);
				header.addView(ratingView);
				interstitialViews.ratingView = ratingView;
			}
			interstitialViews.header = header;
			// The header is added after the pager and header strip so it draws on top; the close
			// button joins the header last.
			container.addView(header);
			header.addView(closeButton);

			CirclePageIndicator indicator = new CirclePageIndicator(factory.context);
			indicator.setId(710);
			RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			indicatorParams.setMargins(0, 0, 0, UiUtils.scaleInt(12, factory.density));
			indicator.setLayoutParams(indicatorParams);
			indicator.setPadding(0, UiUtils.scaleInt(2, factory.density), 0, UiUtils.scaleInt(2, factory.density));
			indicator.setStrokeWidth(0.0F);
			indicator.setFillColor(Color.WHITE);
			indicator.setPageColor(Color.argb(128, 255, 255, 255));
			indicator.setCentered(true);
			container.addView(indicator);
			interstitialViews.pageIndicator = indicator;

			Button actionButton;
			// Phones that are neither portrait nor undefined put a 220 by 48 dp button in the
			// header; all other cases put a 300 by 48 dp button above the page indicator.
			if (!UiUtils.isTablet(factory.context) && factory.orientation != Configuration.ORIENTATION_PORTRAIT
					&& factory.orientation != Configuration.ORIENTATION_UNDEFINED) {
				// Landscape phones show the button inside the header
				Button button = factory.createButton();
				RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
						UiUtils.scaleInt(220, factory.density), UiUtils.scaleInt(48, factory.density));
				int margin = UiUtils.scaleInt(8, factory.density);
				buttonParams.setMargins(margin, margin, margin, margin);
				buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);
				// Placed left of the close button through the close button's fixed id.
				buttonParams.addRule(RelativeLayout.LEFT_OF, interstitialViews.closeButton.getId());
				button.setLayoutParams(buttonParams);
				actionButton = button;
				header.addView(actionButton);

				RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams) interstitialViews.titleView.getLayoutParams();
				// Title and caption are bounded by the button's id, so their single-line ellipsis
				// ends before the button.
				titleLayoutParams.addRule(RelativeLayout.LEFT_OF, actionButton.getId());
				interstitialViews.titleView.setLayoutParams(titleLayoutParams);

				RelativeLayout.LayoutParams captionLayoutParams = (RelativeLayout.LayoutParams) interstitialViews.captionView.getLayoutParams();
				captionLayoutParams.addRule(RelativeLayout.LEFT_OF, actionButton.getId());
				interstitialViews.captionView.setLayoutParams(captionLayoutParams);

				// closeParams is the same object already set on the close button, so this rule
				// still applies when the header is first laid out.
				closeParams.addRule(RelativeLayout.CENTER_VERTICAL);
			} else {
				Button button = factory.createButton();
				RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
						UiUtils.scaleInt(300, factory.density), UiUtils.scaleInt(48, factory.density));
				int margin = UiUtils.scaleInt(8, factory.density);
				buttonParams.setMargins(margin, margin, margin, margin);
				// Anchored above the indicator, which is itself 12 dp from the bottom, so the
				// button floats just over the dots.
				buttonParams.addRule(RelativeLayout.ABOVE, interstitialViews.pageIndicator.getId());
				buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				button.setLayoutParams(buttonParams);
				com.nineoldandroids.view.ViewHelper.setAlpha(button, 0.97F);
				actionButton = button;
				container.addView(actionButton);
			}
			interstitialViews.actionButton = actionButton;

			// Attribution text in the bottom-right corner, 8 sp, white at half alpha, added last
			// so it draws over the pager.
			TextView poweredBy = new TextView(factory.context);
			RelativeLayout.LayoutParams poweredByParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			poweredByParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			poweredByParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			poweredByParams.setMargins(0, 0, UiUtils.scaleInt(4, factory.density), UiUtils.scaleInt(4, factory.density));
			poweredBy.setLayoutParams(poweredByParams);
			poweredBy.setText("POWERED BY BRIGHTMINT");
			poweredBy.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8.0F);
			poweredBy.setTextColor(Color.argb(128, 255, 255, 255));
			poweredBy.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			poweredBy.setGravity(Gravity.RIGHT);
			container.addView(poweredBy);

			// The controller gets every stored view and the promotion, and runs the interstitial
			// from here on.
			lifecycleHandler = new InterstitialController(this, interstitialViews, (InterstitialPromotion) promotion);
			setContentView(interstitialViews.root);
		} else if (promotion instanceof RecommendedAppsPromotion) {
			// Recommended-apps layout: a vertical stack of a black filler and a 260 dp white panel
			// holding a banner, a pager and an attribution line.
			RecommendedAppsConfig config = new RecommendedAppsConfig(
					this,
					hasPromotionDock,
					isPromotionDockTop,
					promotionDockHeightDp
			);
			config.promotion = (RecommendedAppsPromotion) promotion;
			if (config.promotion == null) {
				throw new IllegalArgumentException("You must call with(promotion) before building the interface.");
			}

			RecommendedAppsViews recommendedAppsViews = new RecommendedAppsViews();

			// The filler has weight 1 and height 0, so it takes all the height the 260 dp panel
			// leaves free.
			LinearLayout root = new LinearLayout(config.context);
			root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			root.setOrientation(LinearLayout.VERTICAL);
			recommendedAppsViews.container = root;

			FrameLayout filler = new FrameLayout(config.context);
			filler.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
			filler.setBackgroundColor(Color.BLACK);
			recommendedAppsViews.filler = filler;

			RelativeLayout panel = new RelativeLayout(config.context);
			panel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.scaleInt(260, config.density)));
			recommendedAppsViews.panel = panel;

			// The panel goes at the top when the dock is on top, and at the bottom otherwise.
			if (config.isPromotionDockTop) {
				root.addView(panel);
				root.addView(filler);
			} else {
				root.addView(filler);
				root.addView(panel);
			}

			// Banner height in dp; 35 when there is no promotion dock
			int bannerHeight = config.hasPromotionDock ? config.promotionDockHeightDp : 35;
			NotificationBanner.BannerViews banner = NotificationBanner.createBannerStyled(
					config.context,
					config.promotion.topText,
					0x7F000000,
					Color.WHITE,
					bannerHeight,
					config.isPromotionDockTop,
					true,
					false,
					config.isPromotionDockTop,
					config.promotion.badgeBackgroundColor,
					config.promotion.badgeTextColor
			);
			panel.addView(banner.root);
			// The banner's background is set to plain white after creation, and it gets id 750
			// inside the panel.
			banner.root.setBackgroundColor(Color.WHITE);
			banner.root.setId(750);
			recommendedAppsViews.banner = banner;

			RecommendedAppsViewPager pager = new RecommendedAppsViewPager(config.context);
			// With the default 35 dp banner, the 210 dp pager ends at 245 dp, leaving 15 dp of the
			// 260 dp panel for the attribution below it.
			RelativeLayout.LayoutParams pagerParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.scaleInt(210, config.density));
			// The offset places the pager under the banner, whatever its height. Truncation example:
			// 35 dp at density 1.5 gives (int) 52.5 = 52 px.
			pagerParams.setMargins(0, (int) (bannerHeight * config.density), 0, 0);
			pager.setLayoutParams(pagerParams);
			pager.setId(751);
			pager.setBackgroundColor(Color.WHITE);
			recommendedAppsViews.viewPager = pager;
			panel.addView(pager);

			TextView poweredBy = new TextView(config.context);
			RelativeLayout.LayoutParams poweredByParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			poweredByParams.addRule(RelativeLayout.BELOW, pager.getId());
			poweredBy.setLayoutParams(poweredByParams);
			// Locale.US keeps the upper-casing the same whatever the device's default locale is.
			poweredBy.setText("Powered by Brightmint".toUpperCase(Locale.US));
			poweredBy.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8.0F);
			poweredBy.setPadding(UiUtils.scaleInt(10, config.density), 0, 0, UiUtils.scaleInt(5, config.density));
			poweredBy.setTypeface(Typeface.DEFAULT_BOLD);
			// Black at alpha 0x3F, on white, so the line reads as faint grey.
			poweredBy.setTextColor(0x3F000000);
			poweredBy.setBackgroundColor(Color.WHITE);
			recommendedAppsViews.poweredByView = poweredBy;
			panel.addView(poweredBy);

			// Gets the dock settings and the calling activity's name as well as the views.
			lifecycleHandler = new RecommendedAppsController(
					this,
					recommendedAppsViews,
					(RecommendedAppsPromotion) promotion,
					hasPromotionDock,
					isPromotionDockTop,
					callingActivity,
					promotionDockHeightDp
			);
			setContentView(recommendedAppsViews.container);
		} else {
			// Any other type ends here, including a null promotion, since instanceof is false for
			// null.
			throw new IllegalArgumentException("Promotion type is not implemented yet!");
		}

		// On recreation the saved value wins; if the key is missing, the default is the field's
		// current value, which is 0 in a new instance.
		if (savedInstanceState != null) {
			presentedTime = savedInstanceState.getLong(STATE_PRESENTED, presentedTime);
		} else {
			// On a fresh start the dock's presentation time carries over, and the current time is
			// used when it is absent.
			presentedTime = getIntent().getExtras().getLong(PARAM_PROMOTION_DOCK_PRESENT_TIME, System.currentTimeMillis());
		}

		// Only on recreation, on tablets with a dock: after 150 ms on the main looper, the calling
		// activity's dock is hidden with animation 0.
		if (savedInstanceState != null) {
			if (UiUtils.isTablet(getApplicationContext())) {
				if (hasPromotionDock) {
					// Runs on the main looper and captures callingActivity, which is final so the
					// runnable can read it.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							SdkCore.getInstance();
							SdkCore.getDockManager().hide(
									callingActivity,
									0
							);
						}
					},
					150);
				}
			}
		}

		// Called only after the content view is set and presentedTime is settled, so the handler
		// sees the built views and the final time.
		lifecycleHandler.onCreate(savedInstanceState, presentedTime);
	}

	/**
	 * @return The breakpoint this activity presents
	 */
	public Breakpoint getBreakpoint() {
		return breakpoint;
	}

	/**
	 * The handler pauses before the analytics session ends; onResume starts them in the same
	 * order.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		lifecycleHandler.onPause();
		AnalyticsEvents.endSession(this);
	}

	@Override
	protected void onResume() {
		// The handler's onStart runs on every resume, not only the first, so it must allow
		// repeated calls.
		super.onResume();
		lifecycleHandler.onStart();
		AnalyticsEvents.startSession(this);
	}

	@Override
	protected void onDestroy() {
		// Forwarded after the framework's own teardown, so the handler cleans up last.
		super.onDestroy();
		lifecycleHandler.onDestroy();
	}

	/**
	 * super is not called, so back does not finish the activity by itself; closing is left
	 * entirely to the handler.
	 */
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	@Override
	public void onBackPressed() {
		lifecycleHandler.onCloseRequested();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// presentedTime is written before the handler adds its own state to the same bundle.
		super.onSaveInstanceState(outState);
		outState.putLong(STATE_PRESENTED, presentedTime);
		lifecycleHandler.onSaveInstanceState(outState);
	}

	@Override
	public void finish() {
		// Every call posts a LabelName with the breakpoint's name on the bus, after the
		// framework's finish.
		super.finish();
		BusHolder.getBus().post(new LabelName(breakpoint.name));
	}
}
