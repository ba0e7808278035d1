/*
 * Holds the state of one promotion dock banner and moves its views on screen. show wraps the root
 * view in a transparent popup window over the activity's decor view and forwards touches outside
 * the dock to the decor view. animateIn and animateOut slide the root along translationY, post
 * tracking events to the bus and move the popup so it rests at the status bar offset or above the
 * dock by its height. refreshCount collapses or grows the unread badge for recommended-apps
 * promotions, and setPromotion copies the text, colors and icon the views are later styled from.
 */
package com.quaderia.sdk.internal.promo.dock;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.quaderia.sdk.dependencies.imageloader.core.ImageRequest;
import com.quaderia.sdk.dependencies.imageloader.core.request.ImageViewRequest;
import com.quaderia.sdk.internal.BusHolder;
import com.quaderia.sdk.internal.requests.Tracker;
import com.quaderia.sdk.internal.promo.model.Breakpoint;
import com.quaderia.sdk.internal.promo.model.GridPromotion;
import com.quaderia.sdk.internal.promo.model.Promotion;
import com.quaderia.sdk.internal.promo.model.RecommendedAppsPromotion;
import com.quaderia.sdk.internal.promo.model.properties.PromotionImage;
import com.quaderia.sdk.internal.ui.BounceInterpolator;
import com.quaderia.sdk.internal.ui.NotificationBanner;
import com.quaderia.sdk.internal.utils.ImageLoaderHolder;
import com.quaderia.sdk.internal.utils.UiUtils;

public class PromotionDock {

    private float density;
    public boolean atTop;
    public boolean hasCount;

    public int position;
    /**
     * When true, a top dock's popup is pushed down by statusBarOffset.
     */
    public boolean offsetApplied;
    public int backgroundColor;
    /**
     * Starts at -1 and is set by PromotionDockLayoutListener to the status bar height for a top
     * dock or 0 otherwise.
     */
    public int statusBarOffset;
    public int textColor;
    public PopupWindow popup;
    public String placementId;
    /**
     * Animation type stored by DockManager.show when it ran before the views existed.
     */
    public int pendingAnimation;
    public View.OnTouchListener touchListener;

    public boolean visible;


    // set once the dock has been laid out and shown
    public boolean layoutReady;


    public NotificationBanner.BannerViews views;

    public int bannerHeightDp;
    public String text;
    public PromotionImage image;
    public Breakpoint breakpoint;
    /**
     * Set and cleared by DockManager.show and hide so repeated calls skip the transition.
     */
    public boolean shown;

    public PromotionDock(Context activityContext,
                         boolean atTop, View.OnTouchListener touchListener, String placementId, int appLocation) {
        this.atTop = atTop;
        this.statusBarOffset = -1;
        this.touchListener = touchListener;
        this.density = activityContext.getResources().getDisplayMetrics().density;
        this.position = appLocation;
        this.offsetApplied = true;
        this.visible = false;
        this.layoutReady = false;
        this.shown = false;
        this.hasCount = false;
        this.placementId = placementId;

        pendingAnimation = 0;

        // Used by PromotionDockUpdate to size the built-in icon when the promotion has no image.
        bannerHeightDp = NotificationBanner.getBannerHeight(appLocation);

    }

    /**
     * Needs views and breakpoint set; PromotionDockLayoutListener calls it after statusBarOffset
     * is known.
     */
    public final void show(Activity activity) {

        Context context = activity.getApplicationContext();
        View root = views.root;
        int gravity = atTop ? Gravity.TOP : Gravity.BOTTOM;

        // the dock lives in a popup window so that it can overlay the notification bar

        LayoutParams layoutParams;
        // On tablets, docks other than recommended apps get a fixed width of 575 scaled by density
        // and are centered horizontally; otherwise the root keeps its own width.
        if(UiUtils.isTablet(context) && !(breakpoint.promotion instanceof RecommendedAppsPromotion)) {

            int width = UiUtils.scaleInt(575, density);
            int height = root.getLayoutParams().height;
            layoutParams = new LayoutParams(width, height, gravity | Gravity.CENTER_HORIZONTAL);

        } else {

            int width = root.getLayoutParams().width;
            int height = root.getLayoutParams().height;

            layoutParams = new LayoutParams(width, height, gravity);

        }

        final FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
        views.root.setLayoutParams(layoutParams);
        // A popup from an earlier call is dismissed so only one window for this dock stays on
        // screen. A root still in the earlier wrapper is taken out, so the new one can hold it.
        if(popup != null)
            popup.dismiss();
        if(views.root.getParent() != null)
            ((ViewGroup) views.root.getParent()).removeView(views.root);

        // The popup is twice the content height, e.g. density 2 gives a 100 px content height and
        // a 200 px tall popup.
        final int contentHeight = (int) (50 * density);
        FrameLayout wrapper = new FrameLayout(activity);
        wrapper.addView(views.root);

        popup = new PopupWindow(wrapper, LayoutParams.MATCH_PARENT, 2 * contentHeight);
        popup.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(android.R.color.transparent)));
        popup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                int x = (int) ev.getX(0);
                int y = (int) ev.getY(0);

                // The rectangle is the root's bounds inside its wrapper, so it can be tested
                // against the event's popup-relative point.
                Rect dockRect = new Rect(views.root.getLeft(), views.root.getTop(), Math.abs(views.root.getRight()), views.root.getBottom());

                // The x and y of the MotionEvent are relative to the popup window.
                if (dockRect.contains(x, y)) {
                    // touched inside the dock: deliver it to the dock
                    return views.root.dispatchTouchEvent(ev);
                } else {
                    // touched outside the dock: rebuild the event with raw coordinates and deliver it to the decor view
                    MotionEvent event = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), ev.getAction(), ev.getRawX(), ev.getRawY(), ev.getMetaState());
                    return decorView.dispatchTouchEvent(event);
                }
            }
        });
        // Lets the popup be placed past the screen bounds, so it can sit over the status bar or be
        // moved off screen.
        popup.setClippingEnabled(false);

        int yPosition = 0;
        int location = atTop ? Gravity.TOP : Gravity.BOTTOM;

        if(atTop && offsetApplied)
            yPosition = statusBarOffset;

        popup.showAtLocation(decorView, location, 0, yPosition);
        // A dock already marked shown keeps its place; otherwise the popup is moved by
        // -contentHeight, e.g. -100 px at density 2, until animateIn positions it.
        if(shown) {
            popup.update();
        } else {
            int xOffset = 0;
            int yOffset = -contentHeight;
            int width = popup.getWidth();
            int height = popup.getHeight();
            popup.update(xOffset, yOffset, width, height);
        }

    }
    
    /**
     * Hands the request to the shared image loader, which displays the result in target and caches
     * it in memory and on disk.
     */
    public static void loadImage(Context context, ImageView target, PromotionImage image) {
        
        // decode relative to xhdpi (320 dpi) and scale to the device density
        BitmapFactory.Options opts1 = new BitmapFactory.Options();
        opts1.inScaled = true;
        opts1.inDensity = DisplayMetrics.DENSITY_XHIGH;
        // E.g. a 96 px source becomes 144 px on a 480 dpi device.
        opts1.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.decodingOptions(opts1);
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.cacheOnDisk(true);
        DisplayImageOptions conf = optionsBuilder.build();
        
        ImageRequest request;

        // Resizable images are requested at their declared width, height and scale with the glow
        // flag set; others by url alone.
        if(image.resizable) {
            ImageRequest.Builder requestBuilder = new ImageRequest.Builder(image.url, image.width, image.height).scale(image.scale);
            requestBuilder.glow = true;
            request = requestBuilder.build();
        }
        else
            request = new ImageRequest.Builder(image.url).build();

        ImageViewRequest displayIconRequest = new ImageViewRequest(request, target);
        displayIconRequest.options = conf;
        ImageLoaderHolder.getImageLoader().display(displayIconRequest);
        
    }

    /**
     * A top dock gets 0 for the first four radii and 12 for the last four; a bottom dock the
     * reverse. The radius is a raw 12 with no density scaling.
     */
    public final void roundCorners(View target, int color) {
        float[] radii;
        float corner = 12;
        if(atTop)
            radii = new float[] { 0, 0, 0, 0, corner, corner, corner, corner };
        else
            radii = new float[] { corner, corner, corner, corner, 0, 0, 0, 0 };

        Drawable background = UiUtils.createRoundedDrawable(color, radii);

        UiUtils.setBackgroundCompat(target, background);
    }
    
    /**
     * Posts Tracker.TagName before animating and Tracker.ValueHolder when the animation ends.
     * Types other than 0, 1 or 2 create no animator, so the view simply appears and ValueHolder is
     * not posted.
     */
    public final void animateIn(final View target, final int animationType) {

        BusHolder.getBus().post(new Tracker.TagName(placementId));

        ObjectAnimator animator = null;

        // 0: immediate slide, 1: slide over 200 ms, 2: bounce
        switch (animationType) {
            case 0:
                animator = createSlideAnimator(target, 0);
                break;
            case 1:
                animator = createSlideAnimator(target, 200);
                break;
            case 2:
                animator = createSlideInAnimator(target, true);
                break;
        }
        
        if(animator != null) {
            
            animator.addListener(new AnimatorListenerAdapter() {
                
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    BusHolder.getBus().post(new Tracker.ValueHolder(placementId));

                }
                
            });
            
            animator.start();
            
        }


        // Visibility and popup position change at once, not when the animation ends; the popup
        // moves to statusBarOffset when offsetApplied, else to 0.
        target.setVisibility(View.VISIBLE);
        target.setEnabled(true);
        if(popup != null) {
            int xOffset = 0;
            int yOffset = offsetApplied ? statusBarOffset : 0;
            int width = popup.getWidth();
            int height = popup.getHeight();
            popup.update(xOffset, yOffset, width, height);
        }

    }

    /**
     * Posts Tracker.SourceName at once and Tracker.KeyName once the view is hidden. Any type other
     * than 0, 1 or 2 posts only SourceName and leaves the view visible and enabled.
     */
    public final void animateOut(final View target, final int animationType) {



        ObjectAnimator animator = null;

        BusHolder.getBus().post(new Tracker.SourceName(placementId));

        // 0: hide immediately, 1 and 2: slide out over 200 ms
        switch (animationType) {
            case 0:
                BusHolder.getBus().post(new Tracker.KeyName(placementId));

                target.clearAnimation();
                target.setVisibility(View.INVISIBLE);
                target.setEnabled(false);
                positionPopup(target);
                break;
            case 1:
            case 2:
                animator = createSlideOutAnimator(target, atTop);
                break;
        }

        if(animator != null) {

            animator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    BusHolder.getBus().post(new Tracker.KeyName(placementId));

                    target.clearAnimation();
                    target.setVisibility(View.INVISIBLE);
                    target.setEnabled(false);
                    positionPopup(target);
                }

            });

            animator.start();

        }

    }
    
    /**
     * Moves the popup up by the view's height while keeping its size, e.g. -120 for a 120 px dock.
     */
    private void positionPopup(View target) {
        if(popup != null) {
            popup.update(0, -target.getHeight(), popup.getWidth(), popup.getHeight());
        }
    }

    /**
     * A bottom dock slides from its own height below rest, a top dock from the same distance
     * above, e.g. 120 or -120 for a 120 px view.
     */
    private static float getSlideDistance(View target, boolean atTop) {
        float slideFrom = target.getHeight();
        if(atTop)
            slideFrom = -target.getHeight();
        return slideFrom;
    }

    /**
     * Keyframes run from the start offset through a 20 dp overshoot past rest to 0 over 1100 ms.
     * E.g. a bottom dock 120 px high, with 20 dp scaling to 40 px, goes 120, -40, 0; a top dock
     * flips the signs to -120, 40, 0. With fromBottom false the start is 0.
     */
    public final ObjectAnimator createSlideInAnimator(View target, boolean fromBottom) {

        float translationStart = 0;
        if(fromBottom)
            translationStart = target.getHeight();

        float translationMid = -UiUtils.scaleInt(20, density);
        
        if(atTop) {
            translationMid = -translationMid;
            translationStart = -translationStart;
        }

        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "translationY", new float[] {translationStart, translationMid, 0});
        animator.setInterpolator(new BounceInterpolator());
        animator.setDuration(1100);

        return animator;
    }
    
    /**
     * A duration of 0 makes the move from the slide distance to rest immediate.
     */
    private ObjectAnimator createSlideAnimator(View target, int duration) {

        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "translationY", new float[] {getSlideDistance(target, atTop), 0});
        animator.setDuration(duration);

        return animator;
    }

    /**
     * Uses its own atTop argument rather than the field; animateOut passes the field.
     */
    private ObjectAnimator createSlideOutAnimator(View target, boolean atTop) {

        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "translationY", new float[]{0f, getSlideDistance(target, atTop)});
        animator.setDuration(200);

        return animator;

    }

    /**
     * Only recommended-apps promotions have a badge; other types return at once. Needs views set.
     */
    public final void refreshCount(boolean animate) {

        Promotion promotion = breakpoint.promotion;
        if(!(promotion instanceof RecommendedAppsPromotion))
            return;

        int count = ((RecommendedAppsPromotion) promotion).countUnread();
        
        // With no unread items the icon and badge are squeezed to zero width and the title shifts
        // left by 28 dp into their space; scaleY is left as it was.
        if(count <= 0) {
            
            hasCount = false;
            
            ViewHelper.setScaleX(views.iconView, 0f);
            ViewHelper.setScaleX(views.badgeView, 0f);
            ViewHelper.setTranslationX(views.titleView, -UiUtils.scaleInt(28, density));

        } else {

            hasCount = true;

            // Duration 0 applies full size at once when not animating; the badge shows the unread
            // count, e.g. "3".
            int duration = animate ? 300 : 0;
            views.badgeView.setText(Integer.toString(count));
            
            ViewPropertyAnimator.animate(views.iconView).setDuration(duration).scaleX(1f).scaleY(1f);
            ViewPropertyAnimator.animate(views.badgeView).setDuration(duration).scaleX(1f).scaleY(1f);
            ViewPropertyAnimator.animate(views.titleView).setDuration(duration).translationX(0f);
        }
        
    }

    /**
     * Any type other than grid or recommended apps throws RuntimeException, and text, colors and
     * image keep their old values.
     */
    public final void setPromotion(Promotion promotion) {

        if (promotion instanceof GridPromotion) {
            GridPromotion grid = (GridPromotion) promotion;
            text = grid.topText;
            textColor = grid.topTextColor;
            backgroundColor = grid.topBackgroundColor;
            image = grid.topIcon;
        } else if (promotion instanceof RecommendedAppsPromotion) {
            text = ((RecommendedAppsPromotion) promotion).topText;
            // Recommended apps use fixed colors: black at about half alpha for text and opaque
            // white for the background; image is left unchanged.
            textColor = 0x7f000000;
            backgroundColor = 0xFFFFFFFF;
        } else {
            throw new RuntimeException("Unknown promotion to show promotion dock for");
        }

    }

    /**
     * Null until views are assigned; DockManager treats null as a dock not yet built.
     */
    final View getView() {
        if(views != null)
            return views.root;
        return null;
    }
    
}
