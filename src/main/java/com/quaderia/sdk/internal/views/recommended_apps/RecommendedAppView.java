/*
 * Builds a card for one recommended app entirely in code and fills it from promotion data. The
 * constructor creates the children inside a fixed-width RelativeLayout and places the progress
 * bar, badge, arrow, texts and button by RelativeLayout rules anchored on the ids it gives the
 * banner, badge, title and description. bind writes the texts and badge, wires the install button
 * to queue a click report and open the store, and starts an asynchronous banner load whose bitmap
 * is applied only if the banner's tag still holds that request. setupLoading shows the progress
 * bar in place of the button, and bind switches the card back. Both the constructor and bind size
 * the banner through computeImageSize, so the laid-out banner and the requested image share one
 * size.
 */
package com.quaderia.sdk.internal.views.recommended_apps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.quaderia.sdk.dependencies.imageloader.core.ImageRequest;
import com.quaderia.sdk.dependencies.imageloader.core.listener.ImageLoadListener;
import com.quaderia.sdk.dependencies.imageloader.core.request.ImageDisplayRequest;
import com.quaderia.sdk.dependencies.imageloader.core.request.ImageScaleType;
import com.quaderia.sdk.internal.SdkCore;
import com.quaderia.sdk.internal.promo.PromotionLoader;
import com.quaderia.sdk.internal.promo.RecommendedAppsClickRunnable;
import com.quaderia.sdk.internal.promo.model.RecommendedAppsPromotion;
import com.quaderia.sdk.internal.promo.model.properties.PromotionImage;
import com.quaderia.sdk.internal.utils.ImageLoaderHolder;
import com.quaderia.sdk.internal.utils.UiUtils;
import com.quaderia.sdk.internal.utils.concurrent.TaskExecutor;
import com.quaderia.sdk.internal.views.TrendingArrowDrawable;

import java.lang.reflect.Constructor;

/**
 * The child views are public fields assigned in the constructor. progress is the exception:
 * setupLoading may swap it for a new instance, so a reference to it kept across that call can
 * point at a bar no longer in the container.
 */
public final class RecommendedAppView extends FrameLayout {
    // Views
    public RelativeLayout container;
    public ImageView banner;
    public ProgressBar progress;
    public ImageView gradientOverlay;
    public TextView badge;
    public View trendingIcon;
    public TextView titleView;
    public TextView descriptionView;
    public Button installButton;

    /**
     * Every size is given in dp and scaled to pixels with the screen density through
     * UiUtils.scaleInt. Children are added in a fixed order, which is also their drawing order.
     */
    public RecommendedAppView(final Context context) {
        super(context);
        final float density = context.getResources().getDisplayMetrics().density;

        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // RelativeLayout container
        container = new RelativeLayout(context);
        // The 300 dp width holds the 260 dp banner plus 10 dp of padding on each side. The height
        // wraps the content.
        container.setLayoutParams(new LayoutParams(UiUtils.scaleInt(300, density), LayoutParams.WRAP_CONTENT));
        container.setPadding(UiUtils.scaleInt(10, density), UiUtils.scaleInt(7, density),
                                  UiUtils.scaleInt(10, density), 0);
        this.addView(container);

        // Banner
        int[] imageSize = computeImageSize(context);
        banner = new ImageView(context);
        RelativeLayout.LayoutParams bannerLayoutParams = new RelativeLayout.LayoutParams(
                imageSize[0], imageSize[1]);
        bannerLayoutParams.setMargins(0, 0, 0, UiUtils.scaleInt(10, density));
        banner.setScaleType(ImageView.ScaleType.FIT_XY);
        banner.setLayoutParams(bannerLayoutParams);
        // The ids 700 to 703 only need to be distinct within the container, because every rule
        // reads them back through getId(). The progress bar and install button get none because no
        // rule anchors on them.
        banner.setId(700);
        container.addView(banner);

        // Progress
        progress = new ProgressBar(context);
        RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                                                           LayoutParams.WRAP_CONTENT);
        // The bar sits at a fixed 110 by 50 dp offset from the banner's top-left corner rather
        // than being centred by a rule. setupLoading repeats these offsets for its replacement
        // bar, so change both together.
        progressLayoutParams.setMargins(UiUtils.scaleInt(110, density), UiUtils.scaleInt(50, density), 0, 0);
        progressLayoutParams.addRule(RelativeLayout.ALIGN_TOP, banner.getId());
        progress.setLayoutParams(progressLayoutParams);
        container.addView(progress);

        // Banner gradient
        gradientOverlay = new ImageView(context);
        // The overlay reuses the banner's LayoutParams object, so it takes the banner's size and
        // bottom margin. It is added after the progress bar, so it is drawn over it.
        gradientOverlay.setLayoutParams(bannerLayoutParams);
        // The gradient runs from fully transparent at the top to 0x88 alpha (about 53% black) at
        // the bottom, darkening the lower part of the banner where the badge sits.
        // setGradientCenter moves the middle colour stop to 20% of the height.
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                                                 new int[] {0x00000000, 0x33000000, 0x88000000});
        gradientDrawable.setGradientCenter(.2f, .2f);
        gradientOverlay.setImageDrawable(gradientDrawable);
        container.addView(gradientOverlay);

        // Badge
        badge = new TextView(context);
        // The badge is a fixed 20 dp tall and sits against the banner's bottom-right corner, inset
        // 10 dp from the right edge. Its default text colour is only seen where bind's span does
        // not cover the text.
        RelativeLayout.LayoutParams badgeLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                                                        UiUtils.scaleInt(20, density));
        badgeLayoutParams.setMargins(0, 0, UiUtils.scaleInt(10, density), 0);
        badgeLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, banner.getId());
        badgeLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, banner.getId());
        badge.setLayoutParams(badgeLayoutParams);
        badge.setTextColor(0xFFDDDDDD);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badge.setTypeface(Typeface.DEFAULT_BOLD);
        badge.setGravity(Gravity.CENTER);
        badge.setId(701);
        container.addView(badge);

        // Trending Icon
        trendingIcon = new View(context);
        RelativeLayout.LayoutParams trendingIconLayoutParams = new RelativeLayout.LayoutParams(
            UiUtils.scaleInt(20, density), UiUtils.scaleInt(20, density));
        // The arrow sits just left of the badge. The negative 3 dp right margin pulls it 3 dp
        // closer to the badge.
        trendingIconLayoutParams.setMargins(0, 0, UiUtils.scaleInt(-3, density), 0);
        trendingIconLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, banner.getId());
        trendingIconLayoutParams.addRule(RelativeLayout.LEFT_OF, badge.getId());
        trendingIcon.setLayoutParams(trendingIconLayoutParams);
        container.addView(trendingIcon);

        // Title
        titleView = new TextView(context);
        RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                                                        LayoutParams.WRAP_CONTENT);
        titleLayoutParams.addRule(RelativeLayout.BELOW, banner.getId());
        titleView.setLayoutParams(titleLayoutParams);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // The 150 dp cap on the single ellipsized line leaves room for the 100 dp install button
        // within the 260 dp banner width (150 + 100 = 250).
        titleView.setMaxWidth(UiUtils.scaleInt(150, density));
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setId(702);
        container.addView(titleView);

        // Description
        descriptionView = new TextView(context);
        RelativeLayout.LayoutParams descriptionLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                                                              LayoutParams.WRAP_CONTENT);
        descriptionLayoutParams.addRule(RelativeLayout.BELOW, titleView.getId());
        descriptionView.setLayoutParams(descriptionLayoutParams);
        descriptionView.setSingleLine();
        descriptionView.setEllipsize(TextUtils.TruncateAt.END);
        descriptionView.setMaxWidth(UiUtils.scaleInt(150, density));
        // 0x7F alpha renders the description in roughly 50% black.
        descriptionView.setTextColor(0x7F000000);
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        descriptionView.setId(703);
        container.addView(descriptionView);

        // Install button
        installButton = new Button(context);
        RelativeLayout.LayoutParams installButtonLayoutParams = new RelativeLayout.LayoutParams(UiUtils.scaleInt(100,
                                                                                                            density), LayoutParams.WRAP_CONTENT);
        installButtonLayoutParams.setMargins(0, UiUtils.scaleInt(2, density), 0,
                                             UiUtils.scaleInt(2, density));
        // These rules stretch the button from the title's top to the description's bottom and
        // right-align it with the banner, so its height follows the two text lines. The 2 dp
        // margins keep it slightly inside that span.
        installButtonLayoutParams.addRule(RelativeLayout.ALIGN_TOP, titleView.getId());
        installButtonLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, descriptionView.getId());
        installButtonLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, banner.getId());
        installButton.setLayoutParams(installButtonLayoutParams);
        installButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        installButton.setTypeface(Typeface.DEFAULT_BOLD);
        container.addView(installButton);
    }

    /**
     * The same view can be bound again. Visibility, texts, badge, arrow background, click
     * listener, button colours and the banner tag are all overwritten, and the tag makes a load
     * started by an earlier bind ignored. app, app.actionButton, app.image and app.target are
     * dereferenced, so each must be non-null.
     */
    public void bind(final Context context, final String breakpointName, final RecommendedAppsPromotion promo,
                     final boolean fromCache, final RecommendedAppsPromotion.RecommendedApp app, final long presentedTime) {
        // These two lines reverse what setupLoading did.
        installButton.setVisibility(VISIBLE);
        progress.setVisibility(INVISIBLE);

        // Texts
        titleView.setText(app.title);
        descriptionView.setText(app.description);
        installButton.setText(app.actionButton.text);

        // Without a trending arrow, the badge reads SPONSORED in translucent white, and an arrow
        // from an earlier bind is cleared. The trending arrow background is set in the other branch.
        if(app.trendingArrow == null) {
            // 0x66 alpha gives about 40% white. The span covers the whole text, so it overrides
            // the badge's own text colour.
            final int COLOR = 0x66FFFFFF;
            String text = "SPONSORED";
            SpannableString badgeContent = new SpannableString(text);
            badgeContent.setSpan(new ForegroundColorSpan(COLOR), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            badge.setText(badgeContent);
            UiUtils.setBackgroundCompat(trendingIcon, null);
        }
        else {
            final int COLOR = 0xFFFFFFFF;
            // trendingNumber must be non-null here: the concatenation would accept null, but the
            // length call would throw.
            String text = app.trendingNumber + " TRENDING";
            SpannableString badgeContent = new SpannableString(text);
            // Only the number gets the white span. For "12 TRENDING", "12" is white and "
            // TRENDING" keeps the badge's 0xFFDDDDDD colour.
            badgeContent.setSpan(new ForegroundColorSpan(COLOR), 0, app.trendingNumber.length(),
                                 Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            badge.setText(badgeContent);

            UiUtils.setBackgroundCompat(trendingIcon, new TrendingArrowDrawable());
        }

        // Install button
        installButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SdkCore.getInstance();
                PromotionLoader promotionLoader = SdkCore.getPromotionManager();
                // The listener captures bind's arguments. canOpenStore is evaluated at click time
                // and sent with the report, so the report records whether the store could be
                // opened. The report is queued on TaskExecutor before openStore is called, so the
                // report does not hold up opening the store.
                TaskExecutor.getInstance().execute(new RecommendedAppsClickRunnable(promotionLoader, breakpointName, promo, fromCache,
                                               presentedTime, UiUtils.canOpenStore(context, app.target.packageName, app.target.storeUrl),
                                               app.target.trackingId));
                
                UiUtils.openStore(context, app.target.packageName, app.target.storeUrl);
            }
        });
        installButton.setText(app.actionButton.text);
        installButton.setTextColor(app.actionButton.textColor);
        installButton.setBackgroundColor(app.actionButton.backgroundColor);

        // Banner
        ImageRequest request;
        PromotionImage promotionImage = app.image;
        // When the promotion gives an image size, the request carries that size, the scale type
        // and the rounded flag. Otherwise it is built from the URL alone.
        if(promotionImage.resizable) {
            ImageRequest.Builder builder = new ImageRequest.Builder(promotionImage.url, promotionImage.width,
                                  promotionImage.height)
                    .scale(promotionImage.scale);
            // rounded is set as a field on the builder, after scale, and is read when build
            // creates the request.
            builder.rounded = promotionImage.rounded;
            request = builder.build();
        }
        else
            request = new ImageRequest.Builder(promotionImage.url).build();

        int[] imageSize = computeImageSize(context);
        // The request asks for exactly the banner's pixel size with FIT scaling. The banner then
        // stretches the result with its FIT_XY scale type.
        final ImageDisplayRequest displayRequest = new ImageDisplayRequest(request, imageSize[0],
                                       imageSize[1],
                                       ImageScaleType.FIT);
        displayRequest.listener = new ImageLoadListener() {
            @Override
            public void onLoaded(String imageUri, View view, Bitmap loadedImage, LoadedFrom loadedFrom) {
                // The parent implementation runs before the tag check, whether or not the bitmap
                // is used.
                super.onLoaded(imageUri, view, loadedImage, loadedFrom);
                // The loaded bitmap is put on the banner here, in the completion callback, unless
                // the view has been bound to another app since.
                if (banner.getTag() == displayRequest)
                    banner.setImageBitmap(loadedImage);
            }
        };
        
        // The tag is set before display is called, so the check in onLoaded already matches even
        // if the loader reports completion during the display call itself.
        banner.setTag(displayRequest);
        ImageLoaderHolder.getImageLoader().display(displayRequest);
    }

    /**
     * Returns a new two-element array, width then height, for 260 by 150 dp at the context's
     * density.
     */
    private static int[] computeImageSize(Context context) {
        final float density = context.getResources().getDisplayMetrics().density;

        return new int[] {UiUtils.scaleInt(260, density), UiUtils.scaleInt(150, density)};
    }

    /**
     * The button is hidden and the progress bar shown. On newer platforms the bar is then rebuilt
     * through reflection with the four-argument ProgressBar constructor, passing a fixed style
     * resource value as the last argument.
     */
    public void setupLoading(Context context) {
        installButton.setVisibility(INVISIBLE);
        progress.setVisibility(VISIBLE);

        // Recreate the progress bar with another style through reflection; on failure the old one is put back
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The bar's child index is saved so the new bar returns to the same position. That
            // keeps it drawn below the gradient overlay and the other children added after it.
            int index = container.indexOfChild(progress);
            container.removeView(progress);
            try {
                // Where the four-argument constructor does not exist, getConstructor throws and
                // the catch leaves progress as it was.
                Class<?> progressBarType = Class.forName("android.widget.ProgressBar");
                Constructor<?> progressBarConstructor = progressBarType.getConstructor(Context.class,
                                                                                       AttributeSet.class, int.class, int.class);
                progress = (ProgressBar) progressBarConstructor.newInstance(context, null, 0,
                                                                            16973977);

                RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                float density = context.getResources().getDisplayMetrics().density;
                // These repeat the constructor's 110 and 50 dp offsets from the banner's top-left
                // corner. Here they are computed by truncating the density product instead of
                // using scaleInt.
                progressLayoutParams.setMargins((int) (110 * density), (int) (50 * density), 0, 0);
                progressLayoutParams.addRule(RelativeLayout.ALIGN_TOP, banner.getId());
                progress.setLayoutParams(progressLayoutParams);
            }
            catch(Exception ex) {}
            // This runs after both outcomes. progress holds whichever bar the try block left in
            // it, and that bar goes back at the saved index.
            container.addView(progress, index);
        }
    }
}
