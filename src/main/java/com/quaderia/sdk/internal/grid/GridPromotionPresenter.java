/*
 * Runs a full-screen grid promotion. It slides the promotion content in and out, dims the window
 * behind it, queues icon and background image requests into one shared list, pages the app tiles
 * in a pager, and reports which apps were seen and clicked. The lifecycle callbacks share state
 * through fields. onCreate registers one-shot layout and pre-draw listeners that build the images
 * and the adapter once the views have sizes, and onStart binds the page listener once the adapter
 * can exist. onPause flushes the set of seen tracking ids, while onSaveInstanceState and onDestroy
 * together decide whether the dock's shown time is stored. onCloseRequested runs the exit
 * animation, shows the dock banner again as the content leaves, and finishes the activity once the
 * slide ends.
 */
package com.quaderia.sdk.internal.grid;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.quaderia.sdk.dependencies.imageloader.core.ImageRequest;
import com.quaderia.sdk.dependencies.imageloader.core.listener.ImageLoadListener;
import com.quaderia.sdk.dependencies.imageloader.core.request.BaseImageRequest;
import com.quaderia.sdk.dependencies.imageloader.core.request.ImageDisplayRequest;
import com.quaderia.sdk.dependencies.imageloader.core.request.ImageScaleType;
import com.quaderia.sdk.dependencies.imageloader.core.request.ImageViewRequest;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import com.quaderia.sdk.internal.BusHolder;
import com.quaderia.sdk.internal.SdkCore;
import com.quaderia.sdk.internal.promo.model.Breakpoint;
import com.quaderia.sdk.internal.promo.model.GridPromotion;
import com.quaderia.sdk.internal.promo.model.properties.PromotionImage;
import com.quaderia.sdk.internal.ui.NotificationBanner;
import com.quaderia.sdk.internal.ui.PromotionLifecycleHandler;
import com.quaderia.sdk.internal.promo.dock.DockManager;
import com.quaderia.sdk.internal.requests.Tracker;
import com.quaderia.sdk.internal.utils.ImageLoaderHolder;
import com.quaderia.sdk.internal.utils.UiUtils;
import com.quaderia.sdk.internal.views.EmbeddedBitmap;
import com.quaderia.sdk.internal.views.SpinnerDrawable;
import com.quaderia.sdk.internal.views.tiles.TileGrid;
import com.quaderia.sdk.internal.views.tiles.ViewUtils;
import com.quaderia.sdk.promotion.PromotionActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Extends PromotionLifecycleHandler, so the host activity forwards its lifecycle to these
 * overrides. The constructor casts the passed Activity to PromotionActivity, so any other activity
 * type throws ClassCastException there.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public final class GridPromotionPresenter extends PromotionLifecycleHandler {
    final PromotionActivity activity;
    final PromoViewHolder views;
    final GridPromotion promotion;
    float density;
    boolean hasPromotionDock;
    boolean slideFromTop;
    /**
     * Page the pager should show. It is read from the saved bundle in onCreate and updated by the
     * page listener, while onSaveInstanceState saves the pager's own current item instead.
     */
    int selectedPage;
    /**
     * Height in dp reserved for the dock banner. It is multiplied by density for the slide
     * offsets, and buildAnimation subtracts 35 from it before scaling.
     */
    int promotionDockHeightDp;
    /**
     * Stays null until the first global layout in onCreate builds it. onStart checks it to decide
     * whether binding the page listener must wait for layout.
     */
    GridPagerAdapter adapter = null;
    Handler handler;
    /**
     * Start time passed into onCreate and forwarded with every click and presentation report.
     */
    long startTime;
    /**
     * Set by the first close request, so later requests during the exit animation return at once
     * without starting a second animation.
     */
    private boolean dismissing;
    private boolean stateSaved;
    String dockKey;
    /**
     * PromoItem tiles filled by createPageAdapter and read by loadImages, so the two must run in
     * that order or no tile icons are requested.
     */
    private List gridItems;
    DockManager dockManager;
    /**
     * Collects every image request built by the loading methods. loadImages hands the whole list
     * to the image loader in one loadAll call, so requests added after that call are not sent by
     * it.
     */
    List imageRequests;
    /**
     * Tracking ids of the promotion and of the apps seen on screen. Being a set, revisiting a page
     * adds no duplicates. onPause replaces it with a new empty set after each report.
     */
    Set shownAppIds;

    /**
     * Stores the layout and placement inputs. slideFromTop chooses, for both the enter and exit
     * animations, whether contentLayout moves vertically from above or topContainer moves from
     * below.
     */
    public GridPromotionPresenter(Activity activity, PromoViewHolder viewHolder, GridPromotion promo, boolean hasPromotionDock, boolean top, String dockKey, int promotionDockHeightDp) {
        this.activity = (PromotionActivity) activity;
        views = viewHolder;
        promotion = promo;
        this.hasPromotionDock = hasPromotionDock;
        slideFromTop = top;
        this.dockKey = dockKey;
        gridItems = new ArrayList();
        SdkCore.getInstance();
        dockManager = SdkCore.getDockManager();
        shownAppIds = new HashSet();
        imageRequests = new ArrayList();
        // Density is cached once and turns dp offsets into pixels. For example, a dock height of
        // 100 at density 2.0 gives a 200 px offset.
        density = this.activity.getResources().getDisplayMetrics().density;
        dismissing = false;
        this.promotionDockHeightDp = promotionDockHeightDp;
    }

    /**
     * Registers two one-shot listeners on topContainer and wires the click handlers. selectedPage
     * and the hidden dock banner are set at the end of this method, before either listener runs,
     * because view-tree listeners fire on a later layout or draw pass.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState, long startTime) {
        // A non-null bundle means the screen is being re-created. In that case the slide-in and
        // the shown event (Tracker.ActionName) are skipped, and only the banner offset is re-applied.
        final boolean savedState = savedInstanceState != null;
        this.startTime = startTime;
        // Reset on every enter so that onDestroy records the shown time unless onSaveInstanceState runs
        // again.
        this.stateSaved = false;
        final GridPromotionPresenter presenter = this;

        // Runs after the first layout, when the pager has measured sizes. createPageAdapter needs
        // getMeasuredWidth and getMeasuredHeight to compute columns and rows, and both are zero
        // before layout.
        views.topContainer.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                // Removes itself first so that later layout passes do not queue the images or
                // rebuild the adapter again.
                UiUtils.removeLayoutListener(views.topContainer, this);

                views.viewPager.setCurrentItem(selectedPage);

                // Header, footer and banner requests are queued before the adapter creates the
                // tiles. loadImages runs last because it appends the tile requests and then sends
                // the whole queue.
                presenter.loadHeaderImages();

                presenter.setupImages();
                // Seen ids for the first page are recorded only on a fresh start, so a re-created
                // screen does not count that page again.
                presenter.createPageAdapter(!savedState);
                presenter.loadImages();

                // After re-creation the pre-draw listener skips the slide, so the banner is moved
                // straight to its shifted position by a zero-length animation.
                if (savedState && presenter.hasPromotionDock) {
                    presenter.buildAnimation(presenter.views.banner, true, 0).start();
                }
            }
        });

        // Runs before the first draw, when topContainer's height is known, so the content can
        // start off-screen and slide into place without a visible jump.
        views.topContainer.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener() {
            public final boolean onPreDraw() {
                views.topContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                if (!savedState) {
                    // Bottom start offset = container height minus promotionDockHeightDp * density, plus
                    // contentLayout's top on tablets. For example, height 1000, offset 100 dp
                    // and density 2 gives a start 800 px down on a phone.
                    float maxOffset = presenter.hasPromotionDock ? presenter.promotionDockHeightDp * presenter.density : 0.0F;
                    if (UiUtils.isTablet(presenter.activity)) maxOffset += presenter.views.contentLayout.getTop();

                    final float translation;
                    ObjectAnimator slideAnim;

                    // From the top, contentLayout starts one full container height above its
                    // place. From the bottom, topContainer starts lowered by its height minus
                    // maxOffset, so a strip maxOffset pixels tall is on screen at the start.
                    if (presenter.slideFromTop) {
                        translation = - presenter.views.topContainer.getHeight();
                        // The dock banner, hidden at the end of onCreate, is shown for a top slide
                        // so that the update listener can hide it once the content reaches it.
                        if(null != presenter.views.dockBanner) presenter.views.dockBanner.root.setVisibility(View.VISIBLE);

                        // The hardware layer is kept only for the duration of the slide and is
                        // cleared in onAnimationEnd.
                        ViewCompat.setLayerType(presenter.views.contentLayout, View.LAYER_TYPE_HARDWARE, null);
                        slideAnim = ObjectAnimator.ofFloat(presenter.views.contentLayout, "translationY", new float[] {translation, 0});
                        slideAnim.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public final void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // The shown event is posted only after the slide completes, with
                                // the breakpoint's name.
                                BusHolder.getBus().post(new Tracker.ActionName(presenter.activity.getBreakpoint().name));
                                ViewCompat.setLayerType(presenter.views.contentLayout, View.LAYER_TYPE_NONE, null);
                            }
                        });
                    } else {
                        translation = presenter.views.topContainer.getHeight() - maxOffset;

                        ViewCompat.setLayerType(presenter.views.topContainer, View.LAYER_TYPE_HARDWARE, null);
                        slideAnim = ObjectAnimator.ofFloat(presenter.views.topContainer, "translationY", new float[]{translation, 0});
                        slideAnim.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public final void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                BusHolder.getBus().post(new Tracker.ActionName(presenter.activity.getBreakpoint().name));
                                ViewCompat.setLayerType(presenter.views.topContainer, View.LAYER_TYPE_NONE, null);
                            }
                        });
                    }

                    // Only tablets react to slide progress. On phones the listener returns at once
                    // and the dock is left as it is.
                    slideAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                            if (!UiUtils.isTablet(presenter.activity)) return;

                            final float progress = valueAnimator.getAnimatedFraction();
                            // currentTranslation runs from translation down to 0 as the animated
                            // fraction goes from 0 to 1. For example, translation -1000 at
                            // fraction 0.25 gives -1000 + 250 = -750.
                            final float currentTranslation = translation - translation * progress;

                            int absBottom = presenter.views.contentLayout.getHeight();
                            // During a top slide the dock banner is hidden the first time the
                            // sliding content passes its bottom edge. For example, content height
                            // 1000, banner bottom 100 and dock bottom 120 at -750 give -750 + 900
                            // = 150 > 120. Later frames skip this because the dock banner is then
                            // INVISIBLE.
                            if (presenter.slideFromTop && presenter.views.dockBanner.root.getVisibility() == View.VISIBLE) {
                                int bottomRow = presenter.views.dockBanner.root.getBottom();
                                int topRow = presenter.views.banner.root.getBottom();
                                if ((currentTranslation + (absBottom - topRow)) > bottomRow) {
                                    presenter.dockManager.hide(presenter.dockKey, 0);
                                    GridPromotionPresenter.this.views.dockBanner.root.setVisibility(View.INVISIBLE);
                                }
                            }

                            if (!presenter.slideFromTop) {
                                // From the bottom, the dock is hidden on every frame where the
                                // offset is below half the content height. With content height
                                // 1000, that is any offset under 500.
                                float shownThreshold = absBottom / 2.0F;
                                if (currentTranslation < shownThreshold) {
                                    presenter.dockManager.hide(presenter.dockKey, 0);
                                }
                            }
                        }
                    });

                    // 300 ms matches the background fade and the banner animation, so all three
                    // finish together.
                    slideAnim.setDuration(300);
                    slideAnim.setInterpolator(new DecelerateInterpolator());

                    presenter.animateBackground(true);

                    // With a dock, the slide and the banner shift run as one set. The set's
                    // duration and interpolator are applied to both child animations.
                    if (presenter.hasPromotionDock) {
                        AnimatorSet set = new AnimatorSet();
                        set.playTogether(slideAnim, presenter.buildAnimation(presenter.views.banner, true, 300));
                        set.setDuration(300);
                        set.setInterpolator(new DecelerateInterpolator());
                        set.start();
                    } else {
                        slideAnim.start();
                    }
                }

                // Returning true lets this first draw go ahead.
                return true;
            }
        });

        // Clicks are wired only when the layout has an action button. The banner's close area is
        // wired in the same branch, so layouts without the button get no banner close handler
        // here.
        if (views.actionButton != null) {
            views.actionButton.setOnClickListener(new OnClickListener() {
                public final void onClick(View view) {
                    SdkCore.getInstance();
                    // The click is reported before the store opens. The report carries whether the
                    // store target can be opened, the index 0 and the promotion's tracking id.
                    SdkCore.getPromotionManager().reportGridClick(activity.getBreakpoint().name, promotion, activity.getBreakpoint().fromCache, startTime,
                            UiUtils.canOpenStore(activity, promotion.target.packageName, promotion.target.storeUrl), 0, promotion.target.trackingId);
                    UiUtils.openStore(activity, promotion.target.packageName, promotion.target.storeUrl);
                }
            });
            views.banner.clickArea.setOnClickListener(new OnClickListener() {
                public final void onClick(View view) {
                    // Closing from the banner goes through onCloseRequested, so the dismissing
                    // guard also applies to repeated taps.
                    onCloseRequested();
                }
            });
        }
        views.poweredByLabel.setOnClickListener(new OnClickListener() {
            public final void onClick(View view) {
                // Opens footerLink in whichever app handles ACTION_VIEW for that URI.
                Intent openBrowser = new Intent(Intent.ACTION_VIEW);
                openBrowser.setData(Uri.parse(promotion.footerLink));
                activity.startActivity(openBrowser);
            }
        });

        // Main-looper handler, used by onCloseRequested to delay finish until after the exit
        // slide.
        handler = new Handler(this.activity.getMainLooper());
        // The window starts at the full dim color. On a fresh start, animateBackground then
        // animates it up from transparent, while a re-created screen simply keeps it.
        this.activity.getWindow().getDecorView().setBackgroundColor(Color.parseColor("#77000000"));

        // The key matches the one written in onSaveInstanceState, and a missing key reads as 0.
        selectedPage = savedInstanceState == null ? 0 : savedInstanceState.getInt("selectedPage");
        // The dock banner stays hidden until a top slide-in or the close animation makes it
        // visible.
        if(null != views.dockBanner) views.dockBanner.root.setVisibility(View.INVISIBLE);
    }

    /**
     * Queues the product icon and, when the current orientation has one, the background image.
     * Nothing loads until loadImages sends the queue. The spinner drawable fills the logo view
     * until it receives the icon bitmap.
     */
    private void loadHeaderImages() {
        int tileSize = ViewUtils.getTileSize(activity);
        final SpinnerDrawable iconDrawable = new SpinnerDrawable(activity.getResources(), tileSize);
        views.logoImage.setImageDrawable(iconDrawable);
        DisplayImageOptions.Builder iconOptionsBuilder = new DisplayImageOptions.Builder();
        iconOptionsBuilder.cacheInMemory(true);
        iconOptionsBuilder.cacheOnDisk(true);
        DisplayImageOptions iconOptions = iconOptionsBuilder.build();
        PromotionImage icon = promotion.productIcon;
        ImageRequest iconRequest;
        // Resizable images are requested with their stored width, height and scale plus glow, and
        // others by URL alone. The same choice repeats for every image in this class.
        if (icon.resizable) {
            ImageRequest.Builder requestBuilder = new ImageRequest.Builder(icon.url, icon.width, icon.height);
            requestBuilder.glow = true;
            iconRequest = requestBuilder.scale(icon.scale).build();
        } else {
            iconRequest = new ImageRequest.Builder(icon.url).build();
        }
        // The icon is decoded to fit a tile-sized square, matching the grid tiles.
        BaseImageRequest iconTask = new ImageDisplayRequest(iconRequest, tileSize, tileSize, ImageScaleType.FIT);
        iconTask.options = iconOptions;
        iconTask.listener = new ImageLoadListener() {
            @Override
            public final void onLoaded(String uri, View view, Bitmap bitmap, LoadedFrom loadInfo) {
                super.onLoaded(uri, view, bitmap, loadInfo);
                iconDrawable.setBitmap(bitmap);
            }
        };
        imageRequests.add(iconTask);

        int orientation = activity.getResources().getConfiguration().orientation;
        // The background depends on the current orientation, so a rotation that re-creates the
        // screen requests the matching image.
        if (promotion.pickBackground(orientation) != null) {
            PromotionImage background = promotion.pickBackground(orientation);
            // A dark grey drawable fills the view until the background bitmap arrives.
            views.backgroundImage.setImageDrawable(new ColorDrawable(Color.argb(255, 79, 79, 79)));
            DisplayImageOptions.Builder backgroundOptionsBuilder = new DisplayImageOptions.Builder();
            backgroundOptionsBuilder.cacheInMemory(true);
            backgroundOptionsBuilder.cacheOnDisk(true);
            backgroundOptionsBuilder.displayer(new SimpleBitmapDisplayer());
            DisplayImageOptions backgroundOptions = backgroundOptionsBuilder.build();
            ImageRequest backgroundRequest;
            if (background.resizable) {
                backgroundRequest = new ImageRequest.Builder(background.url, background.width, background.height).scale(background.scale).build();
            } else {
                backgroundRequest = new ImageRequest.Builder(background.url).build();
            }
            int[] screenSize = UiUtils.getScreenSize(activity);
            // The background is cropped to the full screen size rather than fitted.
            BaseImageRequest backgroundTask = new ImageDisplayRequest(backgroundRequest, screenSize[0], screenSize[1], ImageScaleType.CROP);
            backgroundTask.options = backgroundOptions;
            backgroundTask.listener = new ImageLoadListener() {
                @Override
                public final void onLoaded(String uri, View view, Bitmap bitmap, LoadedFrom loadInfo) {
                    super.onLoaded(uri, view, bitmap, loadInfo);
                    views.backgroundImage.setImageBitmap(bitmap);
                    // Once the background arrives it is shown, and a BlurBackgroundTask is run on
                    // the same bitmap for pagerContainer.
                    BlurBackgroundTask task = new BlurBackgroundTask(activity, views.pagerContainer);
                    // From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread
                    // pool executor is chosen explicitly. Older versions lack executeOnExecutor
                    // and use execute.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Bitmap[]{bitmap});
                        return;
                    }
                    task.execute(new Bitmap[]{bitmap});
                }
            };
            imageRequests.add(backgroundTask);
        } else {
            views.backgroundImage.setBackgroundColor(Color.rgb(156, 154, 150));
        }
    }

    /**
     * Queues the footer logo and the banner icons. The footer falls back to the embedded bitmap
     * both when there is no footer icon and when its load fails.
     */
    private void setupImages() {
        // Images are decoded as xhdpi and scaled to the screen density
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inScaled = true;
        // Images are treated as xhdpi (320 dpi). For example, on a 480 dpi screen a 100 px image
        // decodes 150 px wide (100 × 480 / 320).
        decodeOptions.inDensity = DisplayMetrics.DENSITY_XHIGH;
        decodeOptions.inTargetDensity = activity.getResources().getDisplayMetrics().densityDpi;
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.cacheOnDisk(true);
        optionsBuilder.decodingOptions(decodeOptions);
        DisplayImageOptions options = optionsBuilder.build();
        if (promotion.footerIcon == null) {
            views.footerLogo.setImageBitmap(EmbeddedBitmap.getBitmap());
        } else {
            PromotionImage logo = promotion.footerIcon;
            ImageRequest logoRequest;
            if (logo.resizable) {
                ImageRequest.Builder requestBuilder = new ImageRequest.Builder(logo.url, logo.width, logo.height);
                requestBuilder.glow = true;
                logoRequest = requestBuilder.scale(logo.scale).build();
            } else {
                logoRequest = new ImageRequest.Builder(logo.url).build();
            }
            // This request binds straight to footerLogo, so only a failure listener is needed.
            BaseImageRequest logoTask = new ImageViewRequest(logoRequest, views.footerLogo);
            logoTask.options = options;
            logoTask.listener = new ImageLoadListener() {
                @Override
                public final void onFailed() {
                    views.footerLogo.setImageBitmap(EmbeddedBitmap.getBitmap());
                }
            };
            imageRequests.add(logoTask);
        }
        if (promotion.topIcon != null) {
            PromotionImage bannerIcon = promotion.topIcon;
            ImageRequest iconRequest;
            if (bannerIcon.resizable) {
                ImageRequest.Builder requestBuilder = new ImageRequest.Builder(bannerIcon.url, bannerIcon.width, bannerIcon.height);
                requestBuilder.glow = true;
                iconRequest = requestBuilder.scale(bannerIcon.scale).build();
            } else {
                iconRequest = new ImageRequest.Builder(bannerIcon.url).build();
            }
            // Banner icons use NotificationBanner's icon size, not the tile size.
            int iconSize = NotificationBanner.getIconSize(activity);
            BaseImageRequest iconTask = new ImageDisplayRequest(iconRequest, iconSize, iconSize, ImageScaleType.FIT);
            iconTask.options = options;
            iconTask.listener = new ImageLoadListener() {
                @Override
                public final void onLoaded(String uri, View view, Bitmap bitmap, LoadedFrom loadInfo) {
                    super.onLoaded(uri, view, bitmap, loadInfo);
                    views.banner.iconView.setImageBitmap(bitmap);
                }
            };
            imageRequests.add(iconTask);
            // The same request is reused for a second display task, so the dock banner, when
            // present, also gets the icon.
            if (views.dockBanner != null) {
                BaseImageRequest secondaryIconTask = new ImageDisplayRequest(iconRequest, iconSize, iconSize, ImageScaleType.FIT);
                secondaryIconTask.options = options;
                secondaryIconTask.listener = new ImageLoadListener() {
                    @Override
                    public final void onLoaded(String uri, View view, Bitmap bitmap, LoadedFrom loadInfo) {
                        super.onLoaded(uri, view, bitmap, loadInfo);
                        views.dockBanner.iconView.setImageBitmap(bitmap);
                    }
                };
                imageRequests.add(secondaryIconTask);
            }
        }
    }

    /**
     * Builds one PromoItem per product with a spinner over a grey placeholder. It sizes pages from
     * the pager's measured size, attaches the adapter and page indicator, and, when asked, records
     * the first page as seen.
     */
    private void createPageAdapter(boolean trackVisibleApps) {
        int tileSize = ViewUtils.getTileSize(activity);
        PromotionActivity promotionActivity = activity;
        int measuredWidth = views.viewPager.getMeasuredWidth();
        int measuredHeight = views.viewPager.getMeasuredHeight();
        // Apps per page is columns times rows. For example, 3 columns by 4 rows gives 12 apps per
        // page.
        int appsPerPage = ViewUtils.getColumnCount(promotionActivity, measuredWidth)
                * ViewUtils.getRowCount(promotionActivity, measuredHeight);
        // Grey placeholder shown in every tile until its icon is loaded
        Bitmap placeholder = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.argb(255, 79, 79, 79));
        paint.setStyle(Paint.Style.FILL);
        Canvas canvas = new Canvas(placeholder);
        canvas.drawRect(0.0F, 0.0F, canvas.getWidth(), canvas.getHeight(), paint);
        for (GridPromotion.GridApp app : (List<GridPromotion.GridApp>) promotion.products) {
            PromotionImage appIcon = app.icon;
            // All spinners share one placeholder bitmap until loadImages gives each item its own
            // icon.
            SpinnerDrawable drawable = new SpinnerDrawable(activity.getResources(), placeholder, tileSize);
            gridItems.add(new PromoItem(app.target.packageName, app.title, drawable, appIcon, app.target.storeUrl, app.target.trackingId));
        }
        Breakpoint breakpoint = activity.getBreakpoint();
        adapter = new GridPagerAdapter(activity, breakpoint.name, promotion, breakpoint.fromCache, startTime, gridItems, appsPerPage);
        views.viewPager.setAdapter(adapter);
        // The indicator is bound after the adapter is set, so it is attached to a pager that
        // already has its pages.
        views.footerPageIndicator.setViewPager(views.viewPager);
        if (trackVisibleApps) {
            String promotionTrackingId = promotion.target.trackingId;
            shownAppIds.add(promotionTrackingId);
            // The first page holds the first appsPerPage products. min keeps the loop in range, so
            // 12 per page with 5 products records 5 app ids plus the promotion's own.
            for (int index = 0; index < Math.min(appsPerPage, promotion.products.size()); index++) {
                String appTrackingId = ((GridPromotion.GridApp) promotion.products.get(index)).target.trackingId;
                shownAppIds.add(appTrackingId);
            }
        }
    }

    /**
     * Queues one tile-sized icon request per grid item, then sends every queued request in one
     * loadAll call, including the header, footer and banner ones.
     */
    private void loadImages() {
        int tileSize = ViewUtils.getTileSize(activity);
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.cacheOnDisk(true);
        DisplayImageOptions options = optionsBuilder.build();
        for (final PromoItem item : (List<PromoItem>) gridItems) {
            PromotionImage itemIcon = item.image;
            ImageRequest request;
            if (itemIcon.resizable) {
                ImageRequest.Builder requestBuilder = new ImageRequest.Builder(itemIcon.url, itemIcon.width, itemIcon.height).scale(itemIcon.scale);
                requestBuilder.glow = true;
                request = requestBuilder.build();
            } else {
                request = new ImageRequest.Builder(itemIcon.url).build();
            }
            BaseImageRequest task = new ImageDisplayRequest(request, tileSize, tileSize, ImageScaleType.FIT);
            task.options = options;
            task.listener = new ImageLoadListener() {
                @Override
                public final void onLoaded(String uri, View view, Bitmap bitmap, LoadedFrom loadInfo) {
                    super.onLoaded(uri, view, bitmap, loadInfo);
                    // Each listener captures its own item, so bitmaps reach the right tile even
                    // when they arrive out of order.
                    item.icon.setBitmap(bitmap);
                }
            };
            imageRequests.add(task);
        }
        ImageLoaderHolder.getImageLoader().loadAll(imageRequests);
    }

    /**
     * Each selected page becomes selectedPage and adds its items' tracking ids to shownAppIds. The
     * listener is set on the page indicator rather than on the pager, and it reads adapter.pages
     * when a page is selected.
     */
    final void bindPageListener() {
        views.footerPageIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public final void onPageSelected(int page) {
                selectedPage = page;
                for (PromoItem item : (List<PromoItem>) adapter.pages.get(page).getApplications()) {
                    shownAppIds.add(item.trackingId);
                }
            }
        });
    }

    @Override
    public final void onStart() {
        // Before the first layout the adapter does not exist yet, so binding waits for a layout
        // listener, as createPageAdapter itself does.
        if (adapter == null) {
            views.topContainer.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                @Override
                public final void onGlobalLayout() {
                    UiUtils.removeLayoutListener(views.topContainer, this);
                    bindPageListener();
                }
            });
        } else {
            bindPageListener();
        }
    }

    @Override
    public final void onPause() {
        // Reports only when ids were collected, then starts a fresh set, so each report covers
        // only what was seen since the previous pause.
        if (shownAppIds.size() != 0) {
            SdkCore.getInstance();
            SdkCore.getPromotionManager().reportPresentation(activity.getBreakpoint(), startTime, shownAppIds);
        }
        shownAppIds = new HashSet();
    }

    @Override
    public final void onDestroy() {
        // The shown time is skipped when onSaveInstanceState ran after onCreate, so re-creation does not
        // record it.
        if (!stateSaved) {
            long now = System.currentTimeMillis();
            SdkCore.getInstance();
            // The dock manager's shownTimes map is keyed by dockKey and receives the wall-clock
            // time of destruction.
            SdkCore.getDockManager().shownTimes.put(dockKey, now);
        }
    }

    /**
     * Plays the enter animation in reverse, brings the dock banner back as the content leaves, and
     * finishes the activity 100 ms after the slide ends. It returns false on both paths.
     */
    @Override
    public final boolean onCloseRequested() {
        if (dismissing) return false;
        dismissing = true;
        final GridPromotionPresenter presenter = this;

        // The close event is posted once per presenter, before any animation starts.
        BusHolder.getBus().post(new Tracker.CategoryName(activity.getBreakpoint().name));

        float maxOffset = hasPromotionDock ? promotionDockHeightDp * density : 0.0F;
        if (UiUtils.isTablet(activity)) maxOffset += views.contentLayout.getTop();

        final float translation;
        ObjectAnimator slideAnim;

        if (slideFromTop) {
            translation =  - views.topContainer.getHeight();
            // On phones the dock is shown as soon as a top slide starts. On tablets the update
            // listener shows it during the animation instead.
            if (!UiUtils.isTablet(activity)) dockManager.show(dockKey, 0, false);

            ViewCompat.setLayerType(presenter.views.contentLayout, View.LAYER_TYPE_HARDWARE, null);
            slideAnim = ObjectAnimator.ofFloat(presenter.views.contentLayout, "translationY", new float[] {0, translation});
            slideAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                    if (!UiUtils.isTablet(presenter.activity)) return;

                    final float progress = valueAnimator.getAnimatedFraction();
                    final float currentTranslation = translation - translation * progress;

                    // The threshold is three times the dock banner's bottom. For example,
                    // translation -1000, content height 900 and dock bottom 120 give -1000 + 900 =
                    // -100 at fraction 0, which is at least -360, so the dock shows on the first
                    // frame. The INVISIBLE check limits this to once.
                    int absBottom = presenter.views.dockBanner.root.getBottom() * 3;
                    if ((currentTranslation + presenter.views.contentLayout.getHeight()) >= -absBottom
                            && presenter.views.dockBanner.root.getVisibility() == View.INVISIBLE) {
                        // Show it immediately (and mark it as shown)
                        presenter.dockManager.show(dockKey, 0, false);
                        presenter.views.dockBanner.root.setVisibility(View.VISIBLE);
                    }

                }
            });
            slideAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public final void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    ViewCompat.setLayerType(presenter.views.contentLayout, View.LAYER_TYPE_NONE, null);
                    // Finishing waits 100 ms on the handler and turns off the system transition,
                    // so the slide-out is the only exit animation seen.
                    handler.postDelayed(new Runnable() {
                        public final void run() {
                            activity.finish();
                            activity.overridePendingTransition(0, 0);
                        }
                    }, 100);
                }
            });
        } else {
            // Same offset as the enter slide from below, now used as the end position.
            translation = views.topContainer.getHeight() - maxOffset;

            ViewCompat.setLayerType(presenter.views.topContainer, View.LAYER_TYPE_HARDWARE, null);
            slideAnim = ObjectAnimator.ofFloat(presenter.views.topContainer, "translationY", new float[] {0, translation});
            slideAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public final void onAnimationUpdate(ValueAnimator animation) {
                    final float progress = animation.getAnimatedFraction();
                    final float currentTranslation = translation - translation * progress;

                    // The dock is shown on every frame where the offset is under half the content
                    // height. For example, translation 800 with content height 1000 gives 800 -
                    // 800 × fraction, which drops under 500 after fraction 0.375.
                    float shownThreshold = presenter.views.contentLayout.getHeight() / 2.0F;
                    if (currentTranslation < shownThreshold) {
                        presenter.dockManager.show(presenter.dockKey, 0, false);
                    }
                }
            });
            slideAnim.addListener(new AnimatorListenerAdapter() {
                public final void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    ViewCompat.setLayerType(presenter.views.topContainer, View.LAYER_TYPE_NONE, null);
                    handler.postDelayed(new Runnable() {
                        public final void run() {
                            activity.finish();
                            activity.overridePendingTransition(0, 0);
                        }
                    }, 100);
                }
            });
        }

        slideAnim.setDuration(300);
        slideAnim.setInterpolator(new DecelerateInterpolator());

        // Fades the dim out while the content leaves.
        animateBackground(false);

        if (hasPromotionDock) {
            AnimatorSet set = new AnimatorSet();
            // The banner shift is built with isIn false, so it runs back to its resting place.
            set.playTogether(buildAnimation(views.banner, false, 300), slideAnim);
            set.setDuration(300);
            set.setInterpolator(new DecelerateInterpolator());
            set.start();
        } else {
            slideAnim.start();
        }

        return false;
    }

    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        // This marks that state was saved, so onDestroy does not record a shown time for this
        // instance.
        stateSaved = true;
        // Saves the pager's current item rather than selectedPage, so the restored page matches
        // what the pager showed.
        savedInstanceState.putInt("selectedPage", views.viewPager.getCurrentItem());
    }

    /**
     * Fades the window's decor background between transparent and the dim color over 300 ms,
     * forwards when in is true and backwards otherwise. A hardware layer is kept on the decor view
     * until the fade ends.
     */
    final void animateBackground(boolean in) {
        final Integer colorFrom = activity.getResources().getColor(android.R.color.transparent),
                colorTo = Color.parseColor("#77000000");

        ViewCompat.setLayerType(activity.getWindow().getDecorView(), View.LAYER_TYPE_HARDWARE, null);

        // ArgbEvaluator interpolates each channel, alpha included, so the dim rises gradually
        // instead of jumping.
        ValueAnimator backgroundAnimator = in ?
                ValueAnimator.ofObject(new ArgbEvaluator(), new Object[]{colorFrom, colorTo}) :
                ValueAnimator.ofObject(new ArgbEvaluator(), new Object[]{colorTo, colorFrom});
        backgroundAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public final void onAnimationUpdate(ValueAnimator animator) {
                activity.getWindow().getDecorView()
                        .setBackgroundColor((Integer) animator.getAnimatedValue());
            }
        });
        backgroundAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                ViewCompat.setLayerType(activity.getWindow().getDecorView(), View.LAYER_TYPE_NONE, null);
            }
        });
        backgroundAnimator.setDuration(300);
        backgroundAnimator.setInterpolator(new DecelerateInterpolator());
        backgroundAnimator.start();
    }

    /**
     * Builds, without starting, two animators for a banner: one changes the top margin of
     * banner.row and one translates banner.root. A duration of 0, as used on re-creation, reaches
     * the end state at once.
     */
    final AnimatorSet buildAnimation(final NotificationBanner.BannerViews banner, boolean isIn, int duration) {
        AnimatorSet animationSet = new AnimatorSet();

        int tabletSpace = 35;
        // Max offset = (promotionDockHeightDp - 35) * density. For example, 100 dp at density 2 gives 130
        // px. Any promotionDockHeightDp under 35 makes it negative.
        int maxTranslation = (int) ((promotionDockHeightDp - tabletSpace) * density);
        ValueAnimator imageAnimator = isIn ? ValueAnimator.ofInt(new int[]{0, maxTranslation}) :
                ValueAnimator.ofInt(new int[]{maxTranslation, 0});
        imageAnimator.setDuration(duration);
        imageAnimator.setInterpolator(new DecelerateInterpolator());
        imageAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public final void onAnimationUpdate(ValueAnimator animator1) {
                final Integer value = (Integer) animator1.getAnimatedValue();
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) banner.row.getLayoutParams();
                // The margin is half the animated value, negative on tablets. For example, 130 px
                // gives a 65 px top margin on phones and -65 px on tablets.
                layoutParams.setMargins(0, UiUtils.isTablet(activity) ? -value / 2 : value / 2, 0, 0);
                banner.row.setLayoutParams(layoutParams);
            }
        });

        // The root offset uses the same formula, so both animators cover the same distance.
        int tabletSpace2 = 35;
        int maxTranslation2 = (int) ((promotionDockHeightDp - tabletSpace2) * density);
        // The root's hardware layer is cleared only by the root animator's end listener.
        ViewCompat.setLayerType(banner.root, View.LAYER_TYPE_HARDWARE, null);
        // Tablets move banner.root down by the offset and phones move it up, the opposite
        // direction to the margin change on each.
        ObjectAnimator textAnimator = UiUtils.isTablet(activity) ?
                (isIn ? ObjectAnimator.ofFloat(banner.root, "translationY", new float[]{0, maxTranslation2}) :
                        ObjectAnimator.ofFloat(banner.root, "translationY", new float[]{maxTranslation2, 0})) :
                (isIn ? ObjectAnimator.ofFloat(banner.root, "translationY", new float[]{0, -maxTranslation2}) :
                        ObjectAnimator.ofFloat(banner.root, "translationY", new float[]{-maxTranslation2, 0}));
        textAnimator.setDuration(duration);
        textAnimator.setInterpolator(new DecelerateInterpolator());
        textAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animator2) {
                super.onAnimationEnd(animator2);
                ViewCompat.setLayerType(banner.root, View.LAYER_TYPE_NONE, null);
            }
        });

        // Both animators start together when the caller starts the returned set.
        animationSet.playTogether(imageAnimator, textAnimator);

        return animationSet;
    }
}
