/*
 * Parses an interstitial promotion's presentation JSON: one target product with title, detail,
 * icon and rating, an action button, screenshot lists for each orientation, a footer bar and two
 * integer settings. The JSON constructor fills the fields after the base class checks meta,
 * getScreenshots picks the list to show for an orientation, and the Parcel pair copies every field
 * in one fixed order.
 */
package com.quaderia.sdk.internal.promo.model;

import android.content.res.Configuration;
import android.os.Parcel;
import android.os.Parcelable;

import com.quaderia.sdk.internal.PromotionType;
import com.quaderia.sdk.internal.promo.model.properties.PromotionButton;
import com.quaderia.sdk.internal.promo.model.properties.PromotionImage;
import com.quaderia.sdk.internal.promo.model.properties.Target;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialPromotion extends Promotion implements Parcelable
{
	//topBar
	public String	productDetail;

	public String	productTitle;

	public PromotionImage icon;

	public float rating;

	public PromotionButton actionButton;

	/**
	 * Both screenshot lists start empty and are never replaced, so they are non-null; the Parcel
	 * constructor fills these same instances.
	 */
	private List landscapeScreenshots = new ArrayList();

	private List portraitScreenshots = new ArrayList();

	private String footerText;

	private String footerLink;

	/**
	 * Read from promotionSettings with getInt; both keys are required, and the code here puts no
	 * range on the values.
	 */
	public int closeCountdown;

	public int advanceInterval;

	public Target target;

	public InterstitialPromotion(final String json)
	{
		super(json);
		try
		{
			final JSONObject presentation = new JSONObject(json).getJSONObject("presentation");
			this.target = new Target(presentation.getJSONObject("target"));
			final JSONObject topBar = presentation.getJSONObject("topBar");
			this.productDetail = topBar.getString("productDetail");
			this.productTitle = topBar.getString("productTitle");
			this.icon = new PromotionImage(topBar.getJSONObject("icon"));
			// A non-numeric rating string throws NumberFormatException, an
			// IllegalArgumentException subclass that the catch below does not take.
			this.rating = Float.parseFloat(topBar.getString("rating"));
			this.actionButton = new PromotionButton(presentation.getJSONObject("actionButton"));

			// Either screenshot array may be absent; optJSONArray then gives null and addImages
			// leaves the list empty.
			addImages(landscapeScreenshots, presentation.optJSONArray("landscapeScreenshots"));
			addImages(portraitScreenshots, presentation.optJSONArray("portraitScreenshots"));

			assert landscapeScreenshots != null || portraitScreenshots != null;

			final JSONObject footerBar = presentation.getJSONObject("footerBar");
			footerText = footerBar.getString("text");
			footerLink = footerBar.getString("link");

			final JSONObject promotionSettings = presentation.getJSONObject("promotionSettings");
			closeCountdown = promotionSettings.getInt("closeCountdown");
			advanceInterval = promotionSettings.getInt("advanceInterval");
		} catch (final JSONException e)
		{
			new StringBuilder("Exception when parsing JSON response: ").append(e.getMessage());
			throw new IllegalArgumentException("Response JSON is malformed!");
		}
	}

	/**
	 * Appends one PromotionImage per array entry in order; a null array adds nothing, and a
	 * non-object entry throws JSONException.
	 */
	private static void addImages(final List list, final JSONArray array) throws JSONException
	{
		if (array == null)
		{
			return;
		}
		for (int i = 0; i < array.length(); i++)
		{
			list.add(new PromotionImage(array.getJSONObject(i)));
		}
	}

	/**
	 * Returns the list for the orientation, falling back to the other one when it is empty; any
	 * orientation but portrait counts as landscape. Example: portrait with no portrait screenshots
	 * and three landscape ones returns the three landscape images. The field itself is returned,
	 * so a caller that changes it changes this promotion.
	 */
	public final List getScreenshots(final int orientation)
	{
		List screenshots = orientation == Configuration.ORIENTATION_PORTRAIT ?
				portraitScreenshots : landscapeScreenshots;
		final List other = orientation == Configuration.ORIENTATION_PORTRAIT ?
				landscapeScreenshots : portraitScreenshots;
		if (screenshots == null || screenshots.size() <= 0)
		{
			screenshots = other;
		}
		return screenshots;
	}

	@Override
	public final String getType()
	{
		return PromotionType.INTERSTITIAL.value;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags)
	{
		// The base fields go first to match super(in); the writes below and the reads in the
		// Parcel constructor must keep the same order.
		super.writeToParcel(dest, flags);
		dest.writeParcelable(this.target, 0);
		dest.writeString(this.productDetail);
		dest.writeString(this.productTitle);
		dest.writeParcelable(this.icon, 0);
		dest.writeFloat(this.rating);
		dest.writeParcelable(this.actionButton, 0);
		dest.writeTypedList(this.landscapeScreenshots);
		dest.writeTypedList(this.portraitScreenshots);
		dest.writeString(this.footerText);
		dest.writeString(this.footerLink);
		dest.writeInt(this.closeCountdown);
		dest.writeInt(this.advanceInterval);
	}

	public static final Creator CREATOR = new Creator()
	{
		@Override public Object createFromParcel(final Parcel source)
		{
			return new InterstitialPromotion(source);
		}

		@Override public Object[] newArray(final int size)
		{
			return new InterstitialPromotion[size];
		}
	};

	private InterstitialPromotion(final Parcel in)
	{
		super(in);
		this.target = in.readParcelable(Target.class.getClassLoader());
		this.productDetail = in.readString();
		this.productTitle = in.readString();
		this.icon = in.readParcelable(PromotionImage.class.getClassLoader());
		this.rating = in.readFloat();
		this.actionButton = in.readParcelable(PromotionButton.class.getClassLoader());
		in.readTypedList(this.landscapeScreenshots, PromotionImage.CREATOR);
		in.readTypedList(this.portraitScreenshots, PromotionImage.CREATOR);
		this.footerText = in.readString();
		this.footerLink = in.readString();
		this.closeCountdown = in.readInt();
		this.advanceInterval = in.readInt();
	}
}
