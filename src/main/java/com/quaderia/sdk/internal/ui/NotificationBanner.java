/*
 * Builds a notification banner entirely in code and returns handles to its parts.
 * createBannerStyled lays out a FrameLayout root holding a horizontal 35dp row: either an app icon
 * or a round badge with a number, then a title filling the remaining width, then a square click
 * area drawn by DockBackground. The root is either filled with a flat color or drawn with a
 * layered shadow from createShadowDrawable. In the badge variant the badge and its text start
 * scaled to zero and the title is shifted left, so they stay hidden until a caller changes those
 * properties. The remaining static methods give standard sizes, the app icon drawable and a
 * pressed-state button background.
 */
package com.quaderia.sdk.internal.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.quaderia.sdk.internal.utils.UiUtils;
import com.quaderia.sdk.internal.views.DockBackground;
import com.quaderia.sdk.internal.views.IconDrawable;

public final class NotificationBanner {

	public static BannerViews createBanner(Context context, String title, int textColor, int backgroundColor, int height, boolean icon) {
		// Plain variant: no badge, no shadow, and badge colors of 0 that are never used.
		return createBannerStyled(context, title, textColor, backgroundColor, height, icon, false, false, false, 0, 0);
	}
	
	public static BannerViews createBannerStyled(Context context, String title, int textColor, int backgroundColor, int height, boolean icon, boolean hasBadge, boolean shadow, boolean shadowAtBottom, int badgeBackgroundColor, int badgeNumberColor) {
		// Converts dp to pixels; with a density of 2.0, 35dp becomes 70px.
		float metrics = context.getResources().getDisplayMetrics().density;
		
		//Root
		FrameLayout root = new FrameLayout(context);
		// Android saves a view's state only if it has an id, hence the fixed id 500 alongside
		// setSaveEnabled.
		root.setId(500);
		root.setSaveEnabled(true);
		
		//Frame: icon, title and clickArea
		int iconSize = (int)(height * metrics);
		
		// height is in dp; for example, height 50 at density 2.0 gives 100px, plus one scaled dp
		// when the shadow sits at the bottom.
		int rootHeight = iconSize;
		if (shadow && shadowAtBottom) {
			rootHeight += UiUtils.scaleInt(1, metrics);
		}
		
		// RelativeLayout params, so the root is built to sit in a RelativeLayout parent, pinned to
		// its top edge.
		RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				rootHeight);
		rootParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		root.setLayoutParams(rootParams);
		if (shadow) {
			Drawable frameBG = createShadowDrawable(backgroundColor, shadowAtBottom, metrics);
			UiUtils.setBackgroundCompat(root, frameBG);
		} else {
			root.setBackgroundColor(backgroundColor);
		}
		
		//Frame + icon + title
		LinearLayout frame = new LinearLayout(context);
		frame.setOrientation(LinearLayout.HORIZONTAL);
		// The row stays 35dp tall and vertically centred whatever the root height.
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				(int)(35*metrics),
				Gravity.CENTER);
		frame.setLayoutParams(frameParams);
		root.addView(frame);
		
		ImageView iconView = new ImageView(context);
		iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		iconView.setLayoutParams(new LinearLayout.LayoutParams(
				(int)(35*metrics),
				(int)(35*metrics)));
		
		// Stays null without a badge, which makes BannerViews.badgeView null too.
		TextView iconText = null;
		if (hasBadge) {
			RelativeLayout badgeFrame = new RelativeLayout(context);
			iconText = new TextView(context);
			iconText.setLayoutParams(new RelativeLayout.LayoutParams(
					(int)(35*metrics),
					RelativeLayout.LayoutParams.MATCH_PARENT));
			iconText.setTextColor(badgeNumberColor);
			iconText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			iconText.setTypeface(null, Typeface.BOLD);
			iconText.setGravity(Gravity.CENTER);
			
			// All eight radius values are 12 scaled dp, and the 100x100 intrinsic size gives
			// CENTER_INSIDE something to scale down; the 7dp padding then shrinks the shape inside
			// its 35dp box.
			ShapeDrawable iconBg = new ShapeDrawable(new RoundRectShape(
					new float[] {
							UiUtils.scaleInt(12, metrics), UiUtils.scaleInt(12, metrics),
							UiUtils.scaleInt(12, metrics), UiUtils.scaleInt(12, metrics),
							UiUtils.scaleInt(12, metrics), UiUtils.scaleInt(12, metrics),
							UiUtils.scaleInt(12, metrics), UiUtils.scaleInt(12, metrics) 
					}, null, null));
			iconBg.getPaint().setColor(badgeBackgroundColor);
			iconBg.setIntrinsicHeight(100);
			iconBg.setIntrinsicWidth(100);
			iconView.setImageDrawable(iconBg);
			int spacement = UiUtils.scaleInt(7, metrics);
			iconView.setPadding(spacement, spacement, spacement, spacement);
			badgeFrame.addView(iconView);
			badgeFrame.addView(iconText);
			badgeFrame.setPadding(UiUtils.scaleInt(3, metrics), 0, 0, 0);
			frame.addView(badgeFrame);
		} else {
			Drawable appIcon = new IconDrawable(context);
			appIcon.setBounds(0, 0, iconSize, iconSize);
			// createIcon sizes the icon to height times density, the same pixel size as iconSize.
			iconView.setImageDrawable(createIcon(context, height));
			frame.addView(iconView);
		}
		
		TextView titleView = new TextView(context);
		// Zero width with weight 1 lets the title take whatever width the icon and the click area
		// leave.
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		titleParams.weight = 1F;
		titleView.setLayoutParams(titleParams);
		titleView.setTextColor(textColor);
		titleView.setText(title);
		titleView.setIncludeFontPadding(false);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		titleView.setTypeface(null, Typeface.BOLD);
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		frame.addView(titleView);
		
		View clickArea = new View(context);
		clickArea.setLayoutParams(new LinearLayout.LayoutParams((int)(35*metrics), (int)(35*metrics)));
		// The badge variant draws the click area in half-brightness white; the plain one reuses
		// the title's text color.
		Drawable iconBg = new DockBackground(context, icon, (hasBadge ? UiUtils.scaleColorBrightness(Color.WHITE, 0.5f) : textColor));
		UiUtils.setBackgroundCompat(clickArea, iconBg);
		frame.addView(clickArea);
		
		if (hasBadge) {
			// Scale 0 hides the badge and its number, and the title moves 28dp left into the space
			// they leave.
			ViewHelper.setScaleX(iconView, 0);
			ViewHelper.setScaleY(iconView, 0);
			ViewHelper.setScaleX(iconText, 0);
			ViewHelper.setScaleY(iconText, 0);
			ViewHelper.setTranslationX(titleView, -UiUtils.scaleInt(28, metrics));
		}
		
		return new BannerViews(root, frame, titleView, clickArea, iconView, iconText);
	}
	
	/**
	 * Holds the created views so callers can change text, listeners or animations after building;
	 * badgeView is null unless a badge was requested.
	 */
	public static final class BannerViews {
		public FrameLayout root;
		public LinearLayout row;
		public TextView titleView;
		public View clickArea;
		public ImageView iconView;
    	public TextView badgeView;
    	
    	public BannerViews(FrameLayout root, LinearLayout row, TextView titleView, View clickArea, ImageView iconView, TextView badgeView) {
    		this.root = root;
    		this.row = row;
    		this.titleView = titleView;
    		this.clickArea = clickArea;
    		this.iconView = iconView;
    		this.badgeView = badgeView;
    	}
	}
	
	/**
	 * Three gray layers with alpha 70*i/4 (17, 35, 52 for i = 1..3) come first, and the background
	 * color is the fourth layer. LayerDrawable insets each later layer by the padding of the
	 * earlier ones, so the padding builds up on one edge and leaves a gray band that fades toward
	 * the outside.
	 */
	private static LayerDrawable createShadowDrawable(int backgroundColor, boolean shadowAtBottom, float metrics) {
		Drawable result[] = new Drawable[4];
		for (int i = 1; i < 4; i++) {
			ShapeDrawable shapeDrawable = new ShapeDrawable();
			shapeDrawable.getPaint().setColor(0xFF333333);
			shapeDrawable.setAlpha(70 * i / 4);
			if (shadowAtBottom) {
				shapeDrawable.setPadding(0, 0, 0, (int) (UiUtils.scaleInt(4 - i, metrics) * 0.3f));
			} else {
				shapeDrawable.setPadding(0, (int) (UiUtils.scaleInt(4 - i, metrics) * 0.3f), 0, 0);
			}
			result[i - 1] = shapeDrawable;
		}
		result[3] = new ColorDrawable(backgroundColor);
		return new LayerDrawable(result);
	}
	
	/**
	 * Maps a size code to a dp height: 1 gives 35, 2 gives 50, and any other value falls back to
	 * 35.
	 */
	public static int getBannerHeight(int height) {
		switch (height) {
			case 1:
				return 35;
			case 2:
				return 50;
			default:
				return 35;
		}
	}
    
    /**
     * Same 35dp converted to pixels that the banner uses for its icon and click area.
     */
    public static int getIconSize(Context context) {
    	float density = context.getResources().getDisplayMetrics().density;
    	return (int)(35 * density);
    }
	
	/**
	 * height is taken as dp and converted with the screen density before the bounds are set.
	 */
	public static Drawable createIcon(Context context, int height) {
		float density = context.getResources().getDisplayMetrics().density;
		int newHeight = (int)(height * density);
		IconDrawable appIcon = new IconDrawable(context);
		appIcon.setBounds(0, 0, newHeight, newHeight);
		return appIcon;
	}
	
	/**
	 * factor plays the role of the density: the corner radius is 5 scaled units and the side
	 * padding is 12 times factor.
	 */
	public static void setButtonBackground(View buttonView, int style, float factor) {
		final int radius = UiUtils.scaleInt(5, factor);
		StateListDrawable stateList = new StateListDrawable();
		ShapeDrawable okBg = new ShapeDrawable(new RoundRectShape(
				new float[] {
						radius, radius, radius, radius, radius, radius, radius, radius 
				},
				null, null));
		okBg.setPadding((int)(12 * factor), 0, (int)(12 * factor), 0);
		okBg.getPaint().setColor(style);
		ShapeDrawable okBgPressed = new ShapeDrawable(new RoundRectShape(
				new float[] {
						radius, radius, radius, radius, radius, radius, radius, radius 
				},
				null, null));
		okBgPressed.setPadding((int)(12 * factor), 0, (int)(12 * factor), 0);
		okBgPressed.getPaint().setColor(UiUtils.scaleColorBrightness(style, 1.025f));
		// StateListDrawable uses the first state that matches, so the pressed entry must come
		// before the wildcard or it would never show.
		stateList.addState(new int[] {android.R.attr.state_pressed}, okBgPressed);
		stateList.addState(StateSet.WILD_CARD, okBg);
		UiUtils.setBackgroundCompat(buttonView, stateList);
	}

}
