package com.quaderia.sdk.internal.interstitial;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;

import com.quaderia.sdk.internal.promo.model.InterstitialPromotion;
import com.quaderia.sdk.internal.ui.NotificationBanner;

/**
 * The {@code ButtonFactory} class is responsible for creating the call-to-action button.
 */
public final class ButtonFactory {

	public final Context context;
	public final float density;

	public int orientation = Configuration.ORIENTATION_PORTRAIT;
	/**
	 * Must be assigned before createButton is called. Its actionButton supplies the text, the text
	 * colour and the background colour.
	 */
	public InterstitialPromotion promotion;

	/**
	 * Creates a new instance of the {@link ButtonFactory} class.
	 * 
	 * @param context
	 *            a {@link Context} instance that will be used for retrieving application resources.
	 */
	public ButtonFactory(Context context) {
		this.context = context;
		// Density is read once here, so buttons made later by this factory keep this value after a
		// configuration change.
		density = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Creates the call-to-action button.
	 * 
	 * @return a {@link Button} instance.
	 */
	public final Button createButton() {
        final Button button = new Button(context);
		button.setId(800);
		button.setTextColor(promotion.actionButton.textColor);
		button.setTypeface(null, Typeface.BOLD);
		button.setGravity(Gravity.CENTER);
		// The size is given in sp, so it follows the user's font-scale setting.
		button.setTextSize(
				TypedValue.COMPLEX_UNIT_SP,
                17
        );

		button.setText(promotion.actionButton.text);
		NotificationBanner.setButtonBackground(button, promotion.actionButton.backgroundColor, density);
		return button;
	}

}
