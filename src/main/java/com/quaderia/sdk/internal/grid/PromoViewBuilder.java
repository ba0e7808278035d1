/*
 * Builds the promotion screen's views in code and stores each one it creates in a PromoViewHolder.
 * buildItemView makes the header: background image, logo, title, optional star rating and action
 * button. buildPagerView makes the pager block: pager, page dots, divider, and a footer with a
 * logo and a label. Both read orientation and tablet status at call time, so orientation must be
 * set before either runs. Each root is positioned relative to the other through IDs held in the
 * holder, so the required call order depends on the mode.
 */
package com.quaderia.sdk.internal.grid;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import android.support.v4.view.ViewPager;
import com.quaderia.sdk.internal.promo.model.GridPromotion;
import com.quaderia.sdk.internal.ui.NotificationBanner;
import com.quaderia.sdk.internal.utils.UiUtils;
import com.quaderia.sdk.internal.views.CirclePageIndicator;
import com.quaderia.sdk.internal.views.StarRatingView;
import com.quaderia.sdk.internal.views.tiles.ViewUtils;

import java.util.Locale;

/**
 * Tablets, and phones in portrait, stack a fixed-height header over a pager that fills the rest. Other
 * phone modes pin a 155dp pager to the bottom, and the header fills the space above it.
 */
public final class PromoViewBuilder {
    public final Context context;
    public GridPromotion gridPromotion;
    /**
     * Most checks treat any value other than portrait as landscape, but the footer dots require
     * ORIENTATION_LANDSCAPE exactly.
     */
    public int orientation = Configuration.ORIENTATION_PORTRAIT;
    public int promotionDockHeightDp;
    public final float screenDensity;
    /**
     * Used only for the title's height, so that box follows the user's font scale like the
     * sp-sized text inside it.
     */
    private final float scaledDensity;
    public boolean hasPromotionDock;
    public boolean isPromotionDockTop;

    public PromoViewBuilder(Context context, boolean hasPromotionDock, boolean isPromotionDockTop, int promotionDockHeightDp) {
        this.context = context;
        this.screenDensity = context.getResources().getDisplayMetrics().density;
        this.scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        this.hasPromotionDock = hasPromotionDock;
        this.isPromotionDockTop = isPromotionDockTop;
        this.promotionDockHeightDp = promotionDockHeightDp;
    }

    /**
     * In tablet or portrait mode this reads holder.headerLayout, so buildItemView must have run
     * first or the call throws NullPointerException. In phone landscape it needs nothing from the
     * holder and must run before buildItemView.
     */
    public final View buildPagerView(PromoViewHolder promoViewHolder) {
        LinearLayout linearLayout = new LinearLayout(this.context);
        linearLayout.setId(605);
        RelativeLayout.LayoutParams layoutParams;
        if (!UiUtils.isTablet(this.context) && this.orientation != Configuration.ORIENTATION_PORTRAIT) {
            // Phone landscape gets a fixed strip, 310px at density 2, aligned to the parent's
            // bottom. Other modes fill the parent and sit below the header by its ID.
            layoutParams = new RelativeLayout.LayoutParams(-1, (int) (this.screenDensity * 155.0f));
            layoutParams.addRule(12);
        } else {
            layoutParams = new RelativeLayout.LayoutParams(-1, -1);
            layoutParams.addRule(3, promoViewHolder.headerLayout.getId());
        }
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setOrientation(1);
        int argb = Color.argb(255, 220, 220, 220);
        if (UiUtils.isTablet(this.context)) {
            UiUtils.setBackgroundCompat(linearLayout, UiUtils.createRoundedDrawable(argb, new float[]{0.0f, 0.0f, 0.0f, 0.0f, 12.0f, 12.0f, 12.0f, 12.0f}));
        } else {
            UiUtils.setBackgroundCompat(linearLayout, new ColorDrawable(argb));
        }
        promoViewHolder.pagerContainer = linearLayout;
        ViewPager viewPager = new ViewPager(this.context);
        // Zero height with weight 1 gives the pager whatever height the dots, divider and footer
        // leave, with a 220dp floor on that.
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-1, 0);
        layoutParams2.weight = 1.0f;
        viewPager.setLayoutParams(layoutParams2);
        viewPager.setMinimumHeight((int) (220.0f * this.screenDensity));
        linearLayout.addView(viewPager);
        promoViewHolder.viewPager = viewPager;
        CirclePageIndicator circlePageIndicator = new CirclePageIndicator(this.context);
        circlePageIndicator.setPadding(0, (int) (2.0f * this.screenDensity), 0, (int) (2.0f * this.screenDensity));
        circlePageIndicator.setStrokeWidth(0.0f);
        circlePageIndicator.setPageColor(Color.argb(255, 165, 163, 155));
        // -16777216 is opaque black, used for the current page's dot against the gray ones.
        circlePageIndicator.setFillColor(-16777216);
        circlePageIndicator.setCentered(true);
        // Stored in every mode, including the phone modes where it is never added to any layout.
        promoViewHolder.footerPageIndicator = circlePageIndicator;
        // Here the dots sit under the pager. Phone landscape moves them into the footer below,
        // and any other phone mode shows no dots.
        if (UiUtils.isTablet(this.context) || this.orientation == Configuration.ORIENTATION_PORTRAIT) {
            LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-1, -2);
            if (UiUtils.isTablet(this.context)) {
                layoutParams3.setMargins(0, 0, 0, UiUtils.scaleInt(6, this.screenDensity));
            }
            circlePageIndicator.setLayoutParams(layoutParams3);
            linearLayout.addView(circlePageIndicator);
        }
        View view = new View(this.context);
        view.setBackgroundColor(Color.argb(255, 209, 202, 198));
        view.setLayoutParams(new LinearLayout.LayoutParams(-1, (int) (1.0f * this.screenDensity)));
        linearLayout.addView(view);
        FrameLayout frameLayout = new FrameLayout(this.context);
        // The footer is 44dp tall in portrait and 35dp otherwise.
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, (int) ((this.orientation == Configuration.ORIENTATION_PORTRAIT ? 44.0f : 35.0f) * this.screenDensity)));
        linearLayout.addView(frameLayout);
        ImageView imageView = new ImageView(this.context);
        FrameLayout.LayoutParams layoutParams4 = new FrameLayout.LayoutParams(-2, -1);
        // Gravity 19 is left plus vertical center, placing the logo 8dp in from the footer's left
        // edge; the label below uses 21, the same on the right.
        layoutParams4.gravity = 19;
        layoutParams4.setMargins((int) (8.0f * this.screenDensity), 0, 0, 0);
        imageView.setLayoutParams(layoutParams4);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        frameLayout.addView(imageView);
        promoViewHolder.footerLogo = imageView;
        TextView textView = new TextView(this.context);
        FrameLayout.LayoutParams layoutParams5 = new FrameLayout.LayoutParams(-2, -1);
        layoutParams5.gravity = 21;
        layoutParams5.setMargins(0, 0, (int) (8.0f * this.screenDensity), 0);
        textView.setLayoutParams(layoutParams5);
        textView.setTypeface(Typeface.SANS_SERIF, 1);
        textView.setLines(2);
        textView.setGravity(21);
        textView.setTextSize(2, 10.0f);
        textView.setTextColor(Color.argb(255, 73, 70, 65));
        textView.setIncludeFontPadding(false);
        // Uppercased with Locale.US, so the result does not change with the device's language.
        textView.setText("Powered\nby Promonet".toUpperCase(Locale.US));
        promoViewHolder.poweredByLabel = textView;
        frameLayout.addView(textView);
        if (!UiUtils.isTablet(this.context) && this.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The frame applies no other rules, so gravity 17 centers the dots between the logo
            // and the label.
            FrameLayout.LayoutParams layoutParams6 = new FrameLayout.LayoutParams(-1, -2);
            layoutParams6.gravity = 17;
            circlePageIndicator.setLayoutParams(layoutParams6);
            frameLayout.addView(circlePageIndicator);
        }
        return linearLayout;
    }

    /**
     * Parameters in order: title text, title color, rating, button text, button text color, and
     * i3, which is passed with the density to NotificationBanner.setButtonBackground. In phone
     * landscape this reads holder.pagerContainer, so buildPagerView must run first.
     */
    public final View buildItemView(PromoViewHolder promoViewHolder, String str, int i, Float f, String str2, int i2, int i3) {
        RelativeLayout.LayoutParams layoutParams;
        RelativeLayout relativeLayout = new RelativeLayout(this.context);
        if (!UiUtils.isTablet(this.context) && this.orientation != Configuration.ORIENTATION_PORTRAIT) {
            layoutParams = new RelativeLayout.LayoutParams(-1, -1);
            layoutParams.addRule(2, promoViewHolder.pagerContainer.getId());
        } else {
            // Tablets get a 232dp header and portrait phones 200dp; in phone landscape the header
            // instead fills everything above the pager container.
            layoutParams = new RelativeLayout.LayoutParams(-1, UiUtils.scaleInt(UiUtils.isTablet(this.context) ? 232 : 200, this.screenDensity));
        }
        // Tablets with a promotion dock use its height in dp, so 60 at density 1.5 gives
        // 90px. Every other case uses 35dp.
        layoutParams.setMargins(0, (int) (UiUtils.isTablet(this.context) && this.hasPromotionDock ? this.promotionDockHeightDp * this.screenDensity : 35.0f * this.screenDensity), 0, 0);
        relativeLayout.setLayoutParams(layoutParams);
        relativeLayout.setId(602);
        promoViewHolder.headerLayout = relativeLayout;
        ImageView imageView = new ImageView(this.context);
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Integer.MIN_VALUE is 0x80000000, black at half alpha; DARKEN keeps the darker of it and
        // each pixel, so light areas of the image are dimmed.
        imageView.setColorFilter(new PorterDuffColorFilter(Integer.MIN_VALUE, PorterDuff.Mode.DARKEN));
        relativeLayout.addView(imageView);
        promoViewHolder.backgroundImage = imageView;
        ImageView imageView2 = new ImageView(this.context);
        imageView2.setId(600);
        // One icon size in pixels sets both the logo and the text column's height, so the column
        // lines up with the logo.
        int c = ViewUtils.getIconSize(this.context);
        promoViewHolder.logoImage = imageView2;
        LinearLayout linearLayout = new LinearLayout(this.context);
        linearLayout.setOrientation(1);
        TextView textView = new TextView(this.context);
        // At scaledDensity 2 the title box is 72px tall; text past two lines ends in an ellipsis.
        textView.setLayoutParams(new LinearLayout.LayoutParams(-1, (int) (36.0f * this.scaledDensity)));
        textView.setTextColor(i);
        textView.setTypeface(null, 1);
        // Gravity 83 is bottom plus left, so a short title sits low in its box, next to the rating
        // under it.
        textView.setGravity(83);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setMaxLines(2);
        textView.setTextSize(2, 16.0f);
        textView.setText(str);
        linearLayout.addView(textView);
        promoViewHolder.titleText = textView;
        if (f != null) {
            StarRatingView starRatingView = new StarRatingView(this.context);
            // Zero height with weight 1 gives the rating the column height left after the title.
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-2, 0);
            layoutParams2.weight = 1.0f;
            starRatingView.setLayoutParams(layoutParams2);
            starRatingView.setRating(f);
            linearLayout.addView(starRatingView);
        }
        Button button = new Button(this.context);
        promoViewHolder.actionButton = button;
        button.setId(608);
        // The button is a fixed 280x48dp in both modes; only its rules and margins differ below.
        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams((int) (280.0f * this.screenDensity), (int) (48.0f * this.screenDensity));
        button.setTextColor(i2);
        button.setTypeface(null, 1);
        button.setGravity(17);
        button.setTextSize(2, 15.0f);
        button.setLines(1);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setText(str2);
        ViewHelper.setAlpha(button, 0.97f);
        NotificationBanner.setButtonBackground(button, i3, this.screenDensity);
        if (UiUtils.isTablet(this.context) || this.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Rules 3 and 5 put the button below the logo and start it at the logo's left edge,
            // inside the centered block built below.
            layoutParams3.addRule(3, imageView2.getId());
            layoutParams3.addRule(5, imageView2.getId());
            layoutParams3.setMargins(0, (int) (16.0f * this.screenDensity), (int) (32.0f * this.screenDensity), 0);
            button.setLayoutParams(layoutParams3);
        } else {
            // Rules 11 and 15 pin the button to the header's right edge, vertically centered, 16dp
            // in.
            layoutParams3.addRule(11);
            layoutParams3.addRule(15);
            layoutParams3.setMargins(0, 0, (int) (16.0f * this.screenDensity), 0);
            button.setLayoutParams(layoutParams3);
        }
        // This repeats the test above, and both must agree: the button's rules name the logo,
        // which has to share the button's parent for them to resolve.
        if (UiUtils.isTablet(this.context) || this.orientation == Configuration.ORIENTATION_PORTRAIT) {
            RelativeLayout relativeLayout2 = new RelativeLayout(this.context);
            RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams((int) (300.0f * this.screenDensity), -2);
            // Rule 13 centers the 300dp block in the header; the logo, text and button are all
            // added to it so their rules resolve as siblings.
            layoutParams4.addRule(13);
            relativeLayout2.setLayoutParams(layoutParams4);
            relativeLayout.addView(relativeLayout2);
            RelativeLayout.LayoutParams layoutParams5 = new RelativeLayout.LayoutParams(c, c);
            layoutParams5.addRule(9);
            layoutParams5.setMargins((int) (32.0f * this.screenDensity), 0, 0, 0);
            imageView2.setLayoutParams(layoutParams5);
            RelativeLayout.LayoutParams layoutParams6 = new RelativeLayout.LayoutParams(-1, c);
            // The text column sits right of the logo, 12dp away, top-aligned with it, and exactly
            // one icon tall.
            layoutParams6.addRule(1, imageView2.getId());
            layoutParams6.addRule(6, imageView2.getId());
            layoutParams6.setMargins((int) (12.0f * this.screenDensity), 0, 0, 0);
            linearLayout.setLayoutParams(layoutParams6);
            relativeLayout2.addView(imageView2);
            relativeLayout2.addView(linearLayout);
            relativeLayout2.addView(button);
        } else {
            RelativeLayout.LayoutParams layoutParams7 = new RelativeLayout.LayoutParams(c, c);
            layoutParams7.addRule(9);
            layoutParams7.addRule(15);
            layoutParams7.setMargins((int) (16.0f * this.screenDensity), 0, 0, 0);
            imageView2.setLayoutParams(layoutParams7);
            relativeLayout.addView(imageView2);
            RelativeLayout.LayoutParams layoutParams8 = new RelativeLayout.LayoutParams(-1, c);
            layoutParams8.addRule(1, imageView2.getId());
            layoutParams8.addRule(6, imageView2.getId());
            layoutParams8.setMargins((int) (12.0f * this.screenDensity), 0, 0, 0);
            // In landscape the column also ends left of the button, so the title cannot run
            // underneath it.
            layoutParams8.addRule(0, button.getId());
            linearLayout.setLayoutParams(layoutParams8);
            relativeLayout.addView(button);
            relativeLayout.addView(linearLayout);
        }
        return relativeLayout;
    }
}
