/*
 * Holds the interstitial's view references as public fields, which the controller and its
 * listeners read and wire up. The class has no behaviour and sets none of the fields itself.
 */
package com.quaderia.sdk.internal.interstitial;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaderia.sdk.internal.views.CirclePageIndicator;
import com.quaderia.sdk.internal.views.StarRatingView;
import com.quaderia.sdk.internal.views.XplodeViewPager;

public final class InterstitialViews {

    public ViewGroup root;
	public XplodeViewPager pager;
	public TextView captionView;
	public RelativeLayout header;
	public View collageView;
	public Button actionButton;
	public TextView closeButton;
	public TextView titleView;
	public ImageView iconView;
	public StarRatingView ratingView;
	public CirclePageIndicator pageIndicator;

}
