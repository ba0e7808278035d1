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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.quaderia.sdk.dependencies.a.b.a.f;
import com.quaderia.sdk.dependencies.a.b.a.i;
import com.quaderia.sdk.dependencies.a.b.a.j;
import com.quaderia.sdk.dependencies.a.b.c_2;
import com.quaderia.sdk.dependencies.b.a.a;
import com.quaderia.sdk.dependencies.b.a.ad;
import com.quaderia.sdk.dependencies.b.a.b;
import com.quaderia.sdk.dependencies.b.a.c;
import com.quaderia.sdk.dependencies.b.a.e;
import com.quaderia.sdk.dependencies.b.a.l;
import com.quaderia.sdk.dependencies.v4.view.ViewPager;
import com.quaderia.sdk.dependencies.v4.view.m;
import com.quaderia.sdk.internal.BusHolder;
import com.quaderia.sdk.internal.SdkCore;
import com.quaderia.sdk.internal.events.promotion.PromotionDismissedEvent;
import com.quaderia.sdk.internal.events.promotion.PromotionShownEvent;
import com.quaderia.sdk.internal.promo.model.Breakpoint;
import com.quaderia.sdk.internal.promo.model.GridPromotion;
import com.quaderia.sdk.internal.promo.model.properties.PromotionImage;
import com.quaderia.sdk.internal.ui.NotificationBanner;
import com.quaderia.sdk.internal.ui.PromotionLifecycleHandler;
import com.quaderia.sdk.internal.promo.dock.DockManager;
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
 * Presenter for a grid promotion. It slides the promotion in and out, loads the header, logo and
 * tile images, and records which apps were shown. The activity passed in must be a
 * PromotionActivity.
 */
@TargetApi(9)
public final class GridPromotionPresenter extends PromotionLifecycleHandler {
    final PromotionActivity activity;
    final PromoViewHolder views;
    final GridPromotion promotion;
    float density;
    boolean animated;
    boolean slideFromTop;
    int selectedPage;
    int topOffsetDp;
    GridPagerAdapter adapter = null;
    Handler handler;
    long startTime;
    private boolean dismissing;
    private boolean stateSaved;
    String promotionKey;
    private List gridItems;
    DockManager tracker;
    List imageRequests;
    Set shownAppIds;

    public GridPromotionPresenter(Activity activity, PromoViewHolder viewHolder, GridPromotion promo, boolean slide, boolean top, String promotionKey, int topOffset) {
        // The cast throws ClassCastException for any other Activity subclass.
        this.activity = (PromotionActivity) activity;
        views = viewHolder;
        promotion = promo;
        animated = slide;
        slideFromTop = top;
        this.promotionKey = promotionKey;
        gridItems = new ArrayList();
        SdkCore.ensureInitialized();
        tracker = SdkCore.getActivityTracker();
        shownAppIds = new HashSet();
        imageRequests = new ArrayList();
        // Density is cached once and turns dp offsets into pixels. For example, a topOffsetDp of
        // 100 at density 2.0 gives a 200 px offset.
        density = this.activity.getResources().getDisplayMetrics().density;
        dismissing = false;
        topOffsetDp = topOffset;
    }

    @Override
    public final void onEnter(Bundle savedInstanceState, long startTime) {
        // A non-null bundle means the screen is being re-created. In that case the slide-in and
        // the PromotionShownEvent are skipped, and only the banner offset is re-applied.
        final boolean savedState = savedInstanceState != null;
        this.startTime = startTime;
        // Reset on every enter so that onStop records the shown time unless onSaveState runs
        // again.
        this.stateSaved = false;
        final GridPromotionPresenter presenter = this;

        // Work here needs the ViewPager's measured size, so it waits for the first layout. The
        // listener removes itself, so this body runs once per enter.
        views.topContainer.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                UiUtils.removeLayoutListener(views.topContainer, this);

                views.viewPager.setCurrentItem(selectedPage);

                // The order matters. The header and setup steps queue their requests in
                // imageRequests, createPageAdapter fills gridItems, and loadImages then adds the
                // tile requests and submits the whole list in one loadAll call.
                presenter.loadHeaderImages();

                presenter.setupImages();
                presenter.createPageAdapter(!savedState);
                presenter.loadImages();

                // On re-creation the banner is moved straight to its shown position with a zero
                // duration.
                if (savedState && presenter.animated) {
                    presenter.buildAnimation(presenter.views.primaryStyle, true, 0).a();
                }
            }
        });

        // Runs once, just before the first frame, when topContainer already has its height.
        // Returning true lets that frame draw.
        views.topContainer.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener() {
            public final boolean onPreDraw() {
                views.topContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                if (!savedState) {
                    // Bottom start offset = container height minus topOffsetDp * density, plus
                    // bottomContainer's top on tablets. For example, height 1000, offset 100 dp
                    // and density 2 gives a start 800 px down on a phone.
                    float maxOffset = presenter.animated ? presenter.topOffsetDp * presenter.density : 0.0F;
                    if (UiUtils.isTablet(presenter.activity)) maxOffset += presenter.views.bottomContainer.getTop();

                    final float translation;
                    l slideAnim;

                    if (presenter.slideFromTop) {
                        translation = - presenter.views.topContainer.getHeight();
                        // The secondary row is made visible while the top slide runs. The tablet
                        // update listener may hide it again.
                        if(null != presenter.views.secondaryStyle) presenter.views.secondaryStyle.root.setVisibility(View.VISIBLE);

                        // The hardware layer is only held for the duration of the slide and is
                        // released in the end callback.
                        m.a(presenter.views.bottomContainer, View.LAYER_TYPE_HARDWARE, null);
                        slideAnim = l.a(presenter.views.bottomContainer, "translationY", new float[] {translation, 0});
                        slideAnim.a(new b(){
                            @Override
                            public final void b(a activity) {
                                super.b(activity);
                                // The shown event is posted only after a fresh entry animation
                                // ends, never on re-creation.
                                BusHolder.getBus().post(new PromotionShownEvent(presenter.activity.getBreakpoint().name));
                                m.a(presenter.views.bottomContainer, View.LAYER_TYPE_NONE, null);
                            }
                        });
                    } else {
                        translation = (float) presenter.views.topContainer.getHeight() - maxOffset;

                        m.a(presenter.views.topContainer, View.LAYER_TYPE_HARDWARE, null);
                        slideAnim = l.a(presenter.views.topContainer, "translationY", new float[]{translation, 0});
                        slideAnim.a(new b() {
                            @Override
                            public final void b(a animation) {
                                super.b(animation);
                                BusHolder.getBus().post(new PromotionShownEvent(presenter.activity.getBreakpoint().name));
                                m.a(presenter.views.topContainer, View.LAYER_TYPE_NONE, null);
                            }
                        });
                    }

                    // Tablet-only progress hook. currentTranslation = translation - translation *
                    // progress. For example, translation 800 at progress 0.25 gives 600.
                    slideAnim.a(new ad.b(){
                        @Override
                        public final void a(ad valueAnimator) {
                            if (!UiUtils.isTablet(presenter.activity)) return;

                            final float progress = valueAnimator.d;
                            final float currentTranslation = translation - translation * progress;

                            int absBottom = presenter.views.bottomContainer.getHeight();
                            if (presenter.slideFromTop && presenter.views.secondaryStyle.root.getVisibility() == View.VISIBLE) {
                                int bottomRow = presenter.views.secondaryStyle.root.getBottom();
                                int topRow = presenter.views.primaryStyle.root.getBottom();
                                // Once the offset secondary row passes below its own bottom edge,
                                // the dock entry is hidden and the row becomes invisible.
                                if ((currentTranslation + (absBottom - topRow)) > bottomRow) {
                                    presenter.tracker.hide(presenter.promotionKey, 0);
                                    GridPromotionPresenter.this.views.secondaryStyle.root.setVisibility(View.INVISIBLE);
                                }
                            }

                            if (!presenter.slideFromTop) {
                                // For the bottom slide, the dock entry is hidden as soon as the
                                // remaining offset drops under half the bottom container's height.
                                float shownThreshold = absBottom / 2.0F;
                                if (currentTranslation < shownThreshold) {
                                    presenter.tracker.hide(presenter.promotionKey, 0);
                                }
                            }
                        }
                    });

                    // 300 ms matches the background fade and the banner animation, so all three
                    // finish together.
                    slideAnim.b(300);
                    slideAnim.a(new DecelerateInterpolator());

                    presenter.animateBackground(true);

                    // With animation on, the slide and the banner move run as one set with the
                    // same duration and interpolator.
                    if (presenter.animated) {
                        c set = new c();
                        set.a(slideAnim, presenter.buildAnimation(presenter.views.primaryStyle, true, 300));
                        set.b(300);
                        set.a(new DecelerateInterpolator());
                        set.a();
                    } else {
                        slideAnim.a();
                    }
                }

                return true;
            }
        });

        // Store and dismiss handlers are only wired when the layout has an action button.
        if (views.actionButton != null) {
            views.actionButton.setOnClickListener(new OnClickListener() {
                public final void onClick(View view) {
                    SdkCore.ensureInitialized();
                    // The click is tracked before the store opens, including whether the store can
                    // be opened for this package and URL.
                    SdkCore.getPromotionManager().trackClick(activity.getBreakpoint().name, promotion, activity.getBreakpoint().shown, startTime,
                            UiUtils.canOpenStore(activity, promotion.target.packageName, promotion.target.clickUrl), 0, promotion.target.trackingId);
                    UiUtils.openStore(activity, promotion.target.packageName, promotion.target.clickUrl);
                }
            });
            views.primaryStyle.clickArea.setOnClickListener(new OnClickListener() {
                public final void onClick(View view) {
                    dismiss();
                }
            });
        }
        views.poweredByText.setOnClickListener(new OnClickListener() {
            public final void onClick(View view) {
                Intent openBrowser = new Intent(Intent.ACTION_VIEW);
                // Uri.parse throws NullPointerException if footerLink is null.
                openBrowser.setData(Uri.parse(promotion.footerLink));
                activity.startActivity(openBrowser);
            }
        });

        // This handler runs the delayed finish after the dismiss animation.
        handler = new Handler(this.activity.getMainLooper());
        // This is the same dim colour animateBackground fades to, so a re-created screen starts
        // already dimmed.
        this.activity.getWindow().getDecorView().setBackgroundColor(Color.parseColor("#77000000"));

        // selectedPage is assigned here, after the listeners are registered but before the first
        // layout, so the layout callback sees the restored page.
        selectedPage = savedInstanceState == null ? 0 : savedInstanceState.getInt("selectedPage");
        if(null != views.secondaryStyle) views.secondaryStyle.root.setVisibility(View.INVISIBLE);
    }

    /**
     * Queues the promotion icon and the orientation-specific background image. Neither is loaded
     * until loadImages submits imageRequests.
     */
    private void loadHeaderImages() {
        int tileSize = ViewUtils.getTileSize(activity);
        // The spinner stays until the icon bitmap arrives in the callback.
        final SpinnerDrawable iconDrawable = new SpinnerDrawable(activity.getResources(), tileSize);
        views.iconView.setImageDrawable(iconDrawable);
        c_2.a iconOptionsBuilder = new c_2.a();
        iconOptionsBuilder.h = true;
        iconOptionsBuilder.i = true;
        c_2 iconOptions = iconOptionsBuilder.a();
        PromotionImage icon = promotion.icon;
        com.quaderia.sdk.dependencies.a.b.l iconRequest;
        if (icon.resizable) {
            com.quaderia.sdk.dependencies.a.b.l.a requestBuilder = new com.quaderia.sdk.dependencies.a.b.l.a(icon.url, icon.width, icon.height);
            requestBuilder.g = true;
            iconRequest = requestBuilder.a(icon.scale).a();
        } else {
            iconRequest = new com.quaderia.sdk.dependencies.a.b.l.a(icon.url).a();
        }
        f iconTask = new i(iconRequest, tileSize, tileSize, com.quaderia.sdk.dependencies.a.b.a.l.a);
        iconTask.b = iconOptions;
        iconTask.d = new com.quaderia.sdk.dependencies.a.b.f.d() {
            @Override
            public final void a(String uri, View view, Bitmap bitmap, j loadInfo) {
                super.a(uri, view, bitmap, loadInfo);
                iconDrawable.setBitmap(bitmap);
            }
        };
        imageRequests.add(iconTask);

        int orientation = activity.getResources().getConfiguration().orientation;
        if (promotion.getBackgroundImage(orientation) != null) {
            PromotionImage background = promotion.getBackgroundImage(orientation);
            // A dark grey placeholder shows until the background bitmap arrives.
            views.backgroundImage.setImageDrawable(new ColorDrawable(Color.argb(255, 79, 79, 79)));
            c_2.a backgroundOptionsBuilder = new c_2.a();
            backgroundOptionsBuilder.h = true;
            backgroundOptionsBuilder.i = true;
            backgroundOptionsBuilder.q = new com.quaderia.sdk.dependencies.a.b.c.b();
            c_2 backgroundOptions = backgroundOptionsBuilder.a();
            com.quaderia.sdk.dependencies.a.b.l backgroundRequest;
            if (background.resizable) {
                backgroundRequest = new com.quaderia.sdk.dependencies.a.b.l.a(background.url, background.width, background.height).a(background.scale).a();
            } else {
                backgroundRequest = new com.quaderia.sdk.dependencies.a.b.l.a(background.url).a();
            }
            int[] screenSize = UiUtils.getScreenSize(activity);
            f backgroundTask = new i(backgroundRequest, screenSize[0], screenSize[1], com.quaderia.sdk.dependencies.a.b.a.l.b);
            backgroundTask.b = backgroundOptions;
            backgroundTask.d = new com.quaderia.sdk.dependencies.a.b.f.d() {
                @Override
                public final void a(String uri, View view, Bitmap bitmap, j loadInfo) {
                    super.a(uri, view, bitmap, loadInfo);
                    views.backgroundImage.setImageBitmap(bitmap);
                    BackgroundImageTask task = new BackgroundImageTask(activity, views.backgroundOverlay);
                    // On API 11 and later AsyncTask.execute runs tasks one at a time, so the
                    // thread pool is used to avoid waiting behind other tasks.
                    if (Build.VERSION.SDK_INT >= 11) {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Bitmap[]{bitmap});
                        return;
                    }
                    task.execute(new Bitmap[]{bitmap});
                }
            };
            imageRequests.add(backgroundTask);
        } else {
            // With no background for the current orientation, a flat colour is used and no request
            // is queued.
            views.backgroundImage.setBackgroundColor(Color.rgb(156, 154, 150));
        }
    }

    /**
     * Queues the logo and banner icon requests, decoded with density scaling.
     */
    private void setupImages() {
        // Images are decoded as xhdpi and scaled to the screen density
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inScaled = true;
        decodeOptions.inDensity = 320;
        // inScaled maps 320 dpi source pixels to the screen. For example, a 480 dpi screen scales
        // by 1.5 and a 160 dpi screen by 0.5.
        decodeOptions.inTargetDensity = activity.getResources().getDisplayMetrics().densityDpi;
        c_2.a optionsBuilder = new c_2.a();
        optionsBuilder.h = true;
        optionsBuilder.i = true;
        optionsBuilder.k = decodeOptions;
        c_2 options = optionsBuilder.a();
        if (promotion.logo == null) {
            // With no logo configured, the embedded bitmap is shown and nothing is requested.
            views.logoView.setImageBitmap(EmbeddedBitmap.getBitmap());
        } else {
            PromotionImage logo = promotion.logo;
            com.quaderia.sdk.dependencies.a.b.l logoRequest;
            if (logo.resizable) {
                com.quaderia.sdk.dependencies.a.b.l.a requestBuilder = new com.quaderia.sdk.dependencies.a.b.l.a(logo.url, logo.width, logo.height);
                requestBuilder.g = true;
                logoRequest = requestBuilder.a(logo.scale).a();
            } else {
                logoRequest = new com.quaderia.sdk.dependencies.a.b.l.a(logo.url).a();
            }
            f logoTask = new com.quaderia.sdk.dependencies.a.b.a.b(logoRequest, views.logoView);
            logoTask.b = options;
            logoTask.d = new com.quaderia.sdk.dependencies.a.b.f.d() {
                @Override
                public final void a() {
                    views.logoView.setImageBitmap(EmbeddedBitmap.getBitmap());
                }
            };
            imageRequests.add(logoTask);
        }
        if (promotion.bannerIcon != null) {
            PromotionImage bannerIcon = promotion.bannerIcon;
            com.quaderia.sdk.dependencies.a.b.l iconRequest;
            if (bannerIcon.resizable) {
                com.quaderia.sdk.dependencies.a.b.l.a requestBuilder = new com.quaderia.sdk.dependencies.a.b.l.a(bannerIcon.url, bannerIcon.width, bannerIcon.height);
                requestBuilder.g = true;
                iconRequest = requestBuilder.a(bannerIcon.scale).a();
            } else {
                iconRequest = new com.quaderia.sdk.dependencies.a.b.l.a(bannerIcon.url).a();
            }
            // Banner icons are requested at the banner's square icon size, not the tile size.
            int iconSize = NotificationBanner.getIconSize(activity);
            f iconTask = new i(iconRequest, iconSize, iconSize, com.quaderia.sdk.dependencies.a.b.a.l.a);
            iconTask.b = options;
            iconTask.d = new com.quaderia.sdk.dependencies.a.b.f.d() {
                @Override
                public final void a(String uri, View view, Bitmap bitmap, j loadInfo) {
                    super.a(uri, view, bitmap, loadInfo);
                    views.primaryStyle.icon.setImageBitmap(bitmap);
                }
            };
            imageRequests.add(iconTask);
            if (views.secondaryStyle != null) {
                f secondaryIconTask = new i(iconRequest, iconSize, iconSize, com.quaderia.sdk.dependencies.a.b.a.l.a);
                secondaryIconTask.b = options;
                secondaryIconTask.d = new com.quaderia.sdk.dependencies.a.b.f.d() {
                    @Override
                    public final void a(String uri, View view, Bitmap bitmap, j loadInfo) {
                        super.a(uri, view, bitmap, loadInfo);
                        views.primaryStyle.icon.setImageBitmap(bitmap);
                    }
                };
                imageRequests.add(secondaryIconTask);
            }
        }
    }

    /**
     * Builds one item per app and sets the pager adapter. When trackVisibleApps is true, it also
     * marks the promotion and the first page's apps as shown.
     */
    private void createPageAdapter(boolean trackVisibleApps) {
        int tileSize = ViewUtils.getTileSize(activity);
        PromotionActivity promotionActivity = activity;
        int measuredWidth = views.viewPager.getMeasuredWidth();
        int measuredHeight = views.viewPager.getMeasuredHeight();
        // appsPerPage = columns * rows from the measured pager size. For example, 4 columns by 3
        // rows gives 12. This is why the adapter is built only after layout.
        int appsPerPage = ViewUtils.getColumnCount(promotionActivity, measuredWidth)
                * ViewUtils.getRowCount(promotionActivity, measuredHeight);
        // Grey placeholder shown in every tile until its icon is loaded
        Bitmap placeholder = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.argb(255, 79, 79, 79));
        paint.setStyle(Paint.Style.FILL);
        Canvas canvas = new Canvas(placeholder);
        canvas.drawRect(0.0F, 0.0F, canvas.getWidth(), canvas.getHeight(), paint);
        for (GridPromotion.GridApp app : (List<GridPromotion.GridApp>) promotion.apps) {
            PromotionImage appIcon = app.icon;
            SpinnerDrawable drawable = new SpinnerDrawable(activity.getResources(), placeholder, tileSize);
            gridItems.add(new PromoItem(app.target.packageName, app.title, drawable, appIcon, app.target.clickUrl, app.target.trackingId));
        }
        Breakpoint breakpoint = activity.getBreakpoint();
        adapter = new GridPagerAdapter(activity, breakpoint.name, promotion, breakpoint.shown, startTime, gridItems, appsPerPage);
        views.viewPager.setAdapter(adapter);
        views.pageIndicator.setViewPager(views.viewPager);
        // Only a fresh entry counts the first page as shown here. On re-creation, pages count only
        // when the user selects them.
        if (trackVisibleApps) {
            String promotionTrackingId = promotion.target.trackingId;
            shownAppIds.add(promotionTrackingId);
            // The count is capped by the app count, so a promotion with 5 apps and 12 slots adds 5
            // ids.
            for (int index = 0; index < Math.min(appsPerPage, promotion.apps.size()); index++) {
                String appTrackingId = ((GridPromotion.GridApp) promotion.apps.get(index)).target.trackingId;
                shownAppIds.add(appTrackingId);
            }
        }
    }

    /**
     * Adds one request per grid item and then submits every queued request, including the header
     * and logo ones, in a single call.
     */
    private void loadImages() {
        int tileSize = ViewUtils.getTileSize(activity);
        c_2.a optionsBuilder = new c_2.a();
        optionsBuilder.h = true;
        optionsBuilder.i = true;
        c_2 options = optionsBuilder.a();
        // gridItems must already be filled by createPageAdapter, or no tile requests are made.
        for (final PromoItem item : (List<PromoItem>) gridItems) {
            PromotionImage itemIcon = item.icon;
            com.quaderia.sdk.dependencies.a.b.l request;
            if (itemIcon.resizable) {
                com.quaderia.sdk.dependencies.a.b.l.a requestBuilder = new com.quaderia.sdk.dependencies.a.b.l.a(itemIcon.url, itemIcon.width, itemIcon.height).a(itemIcon.scale);
                requestBuilder.g = true;
                request = requestBuilder.a();
            } else {
                request = new com.quaderia.sdk.dependencies.a.b.l.a(itemIcon.url).a();
            }
            f task = new i(request, tileSize, tileSize, com.quaderia.sdk.dependencies.a.b.a.l.a);
            task.b = options;
            task.d = new com.quaderia.sdk.dependencies.a.b.f.d() {
                @Override
                public final void a(String uri, View view, Bitmap bitmap, j loadInfo) {
                    super.a(uri, view, bitmap, loadInfo);
                    item.iconDrawable.setBitmap(bitmap);
                }
            };
            imageRequests.add(task);
        }
        ImageLoaderHolder.getInstance().loadAll(imageRequests);
    }

    /**
     * Each selected page adds its apps' tracking ids. Because the ids go into a set, revisiting a
     * page does not add duplicates.
     */
    final void bindPageListener() {
        views.pageIndicator.setOnPageChangeListener(new ViewPager.i() {
            @Override
            public final void a(int page) {
                selectedPage = page;
                // This reads adapter.pages, so the adapter must exist before a page change
                // arrives.
                for (PromoItem item : (List<PromoItem>) ((TileGrid) adapter.pages.get(page)).getApplications()) {
                    shownAppIds.add(item.trackingId);
                }
            }
        });
    }

    @Override
    public final void onShow() {
        // The adapter is created in the first layout callback. Until then, binding waits for
        // layout.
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
    public final void onHide() {
        // Impressions are reported only when at least one id was collected.
        if (shownAppIds.size() != 0) {
            SdkCore.ensureInitialized();
            SdkCore.getPromotionManager().trackImpressions(activity.getBreakpoint(), startTime, shownAppIds);
        }
        // A new set is assigned, so ids gathered after this hide go into a separate batch.
        shownAppIds = new HashSet();
    }

    @Override
    public final void onStop() {
        // The shown time is skipped when onSaveState ran after onEnter, so re-creation does not
        // record it.
        if (!stateSaved) {
            long now = System.currentTimeMillis();
            SdkCore.ensureInitialized();
            SdkCore.getActivityTracker().shownTimes.put(promotionKey, now);
        }
    }

    @Override
    public final boolean dismiss() {
        // Repeated calls while dismissing return immediately. The animation and the dismissed
        // event happen only once.
        if (dismissing) return false;
        dismissing = true;
        final GridPromotionPresenter presenter = this;

        // The dismissed event is posted at the start, before any animation runs.
        BusHolder.getBus().post(new PromotionDismissedEvent(activity.getBreakpoint().name));

        float maxOffset = animated ? topOffsetDp * density : 0.0F;
        if (UiUtils.isTablet(activity)) maxOffset += views.bottomContainer.getTop();

        final float translation;
        l slideAnim;

        if (slideFromTop) {
            translation =  - views.topContainer.getHeight();
            // On phones, the dock entry is restored as soon as a top dismiss starts.
            if (!UiUtils.isTablet(activity)) tracker.show(promotionKey, 0, false);

            m.a(presenter.views.bottomContainer, View.LAYER_TYPE_HARDWARE, null);
            slideAnim = l.a(presenter.views.bottomContainer, "translationY", new float[] {0, translation});
            slideAnim.a(new ad.b() {
                @Override
                public final void a(ad valueAnimator) {
                    if (!UiUtils.isTablet(presenter.activity)) return;

                    final float progress = valueAnimator.d;
                    final float currentTranslation = translation - translation * progress;

                    // The tablet threshold is three times the secondary row's bottom edge.
                    // Crossing it restores the dock entry and shows the row once.
                    int absBottom = presenter.views.secondaryStyle.root.getBottom() * 3;
                    if ((currentTranslation + presenter.views.bottomContainer.getHeight()) >= -absBottom
                            && presenter.views.secondaryStyle.root.getVisibility() == View.INVISIBLE) {
                        // Show it immediately (and mark it as shown)
                        presenter.tracker.show(promotionKey, 0, false);
                        presenter.views.secondaryStyle.root.setVisibility(View.VISIBLE);
                    }

                }
            });
            slideAnim.a(new b() {
                @Override
                public final void b(a animation) {
                    super.b(animation);
                    m.a(presenter.views.bottomContainer, View.LAYER_TYPE_NONE, null);
                    // The activity finishes 100 ms after the slide ends.
                    // overridePendingTransition(0, 0) suppresses the system exit animation, so the
                    // slide is the only transition.
                    handler.postDelayed(new Runnable() {
                        public final void run() {
                            activity.finish();
                            activity.overridePendingTransition(0, 0);
                        }
                    }, 100);
                }
            });
        } else {
            translation = (float) views.topContainer.getHeight() - maxOffset;

            m.a(presenter.views.topContainer, View.LAYER_TYPE_HARDWARE, null);
            slideAnim = l.a(presenter.views.topContainer, "translationY", new float[] {0, translation});
            slideAnim.a(new ad.b() {
                @Override
                public final void a(ad animation) {
                    final float progress = animation.d;
                    final float currentTranslation = translation - translation * progress;

                    // The dock entry is restored once the computed offset is under half the bottom
                    // container's height.
                    float shownThreshold = presenter.views.bottomContainer.getHeight() / 2.0F;
                    if (currentTranslation < shownThreshold) {
                        presenter.tracker.show(presenter.promotionKey, 0, false);
                    }
                }
            });
            slideAnim.a(new b() {
                public final void b(a animation) {
                    super.b(animation);
                    m.a(presenter.views.topContainer, View.LAYER_TYPE_NONE, null);
                    handler.postDelayed(new Runnable() {
                        public final void run() {
                            activity.finish();
                            activity.overridePendingTransition(0, 0);
                        }
                    }, 100);
                }
            });
        }

        slideAnim.b(300);
        slideAnim.a(new DecelerateInterpolator());
        slideAnim.a();

        animateBackground(false);

        if (animated) {
            c set = new c();
            set.a(buildAnimation(views.primaryStyle, false, 300), slideAnim);
            set.b(300);
            set.a(new DecelerateInterpolator());
            set.a();
        } else {
            slideAnim.a();
        }

        // This always returns false, including on the first call that starts the dismiss.
        return false;
    }

    @Override
    public final void onSaveState(Bundle savedInstanceState) {
        // This marks that state was saved, so onStop does not record a shown time for this
        // instance.
        stateSaved = true;
        savedInstanceState.putInt("selectedPage", views.viewPager.getCurrentItem());
    }

    /**
     * Fades the window background between transparent and #77000000. The direction is set by in,
     * and the duration is 300 ms, the same as the slides.
     */
    final void animateBackground(boolean in) {
        final Integer colorFrom = activity.getResources().getColor(android.R.color.transparent),
                colorTo = Color.parseColor("#77000000");

        // The decor view uses a hardware layer only while the fade runs, and the end callback
        // releases it.
        m.a(activity.getWindow().getDecorView(), View.LAYER_TYPE_HARDWARE, null);

        ad backgroundAnimator = in ?
                ad.a(new e(), new Object[]{colorFrom, colorTo}) :
                ad.a(new e(), new Object[]{colorTo, colorFrom});
        backgroundAnimator.a(new ad.b() {
            public final void a(ad animator) {
                activity.getWindow().getDecorView()
                        .setBackgroundColor((Integer) animator.f());
            }
        });
        backgroundAnimator.a(new b() {
            @Override
            public final void b(a animation) {
                super.b(animation);
                m.a(activity.getWindow().getDecorView(), View.LAYER_TYPE_NONE, null);
            }
        });
        backgroundAnimator.c(300);
        backgroundAnimator.a(new DecelerateInterpolator());
        backgroundAnimator.a();
    }

    /**
     * Moves the banner row's top margin and the banner root together. isIn animates from 0 to the
     * maximum offset, otherwise back to 0.
     */
    final c buildAnimation(final NotificationBanner.BannerViews banner, boolean isIn, int duration) {
        c animationSet = new c();

        int tabletSpace = 35;
        // Max offset = (topOffsetDp - 35) * density. For example, 100 dp at density 2 gives 130
        // px. Any topOffsetDp under 35 makes it negative.
        int maxTranslation = (int) ((topOffsetDp - tabletSpace) * density);
        ad imageAnimator = isIn ? ad.b(new int[]{0, maxTranslation}) :
                ad.b(new int[]{maxTranslation, 0});
        imageAnimator.c(duration);
        imageAnimator.a(new DecelerateInterpolator());
        imageAnimator.a(new ad.b() {
            public final void a(ad animator1) {
                final Integer value = (Integer) animator1.f();
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) banner.row.getLayoutParams();
                // The row margin moves by half the value, upward on tablets and downward on
                // phones. For example, 130 gives a 65 px margin.
                layoutParams.setMargins(0, UiUtils.isTablet(activity) ? -value / 2 : value / 2, 0, 0);
                banner.row.setLayoutParams(layoutParams);
            }
        });

        int tabletSpace2 = 35;
        int maxTranslation2 = (int) ((topOffsetDp - tabletSpace2) * density);
        m.a(banner.root, View.LAYER_TYPE_HARDWARE, null);
        // The root moves in the opposite direction to the row: down on tablets and up on phones.
        l textAnimator = UiUtils.isTablet(activity) ?
                (isIn ? l.a(banner.root, "translationY", new float[]{0, maxTranslation2}) :
                        l.a(banner.root, "translationY", new float[]{maxTranslation2, 0})) :
                (isIn ? l.a(banner.root, "translationY", new float[]{0, -maxTranslation2}) :
                        l.a(banner.root, "translationY", new float[]{-maxTranslation2, 0}));
        textAnimator.b(duration);
        textAnimator.a(new DecelerateInterpolator());
        textAnimator.a(new b() {
            @Override
            public final void b(a animator2) {
                super.b(animator2);
                m.a(banner.root, View.LAYER_TYPE_NONE, null);
            }
        });

        animationSet.a(imageAnimator, textAnimator);

        return animationSet;
    }
}
