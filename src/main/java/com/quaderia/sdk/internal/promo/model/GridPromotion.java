/*
 * Parses a grid promotion's presentation JSON into a top bar, one featured product, a list of
 * further products and a footer bar, after the base class has checked the meta fields. The JSON
 * constructor fills the fields, pickBackground chooses the featured product's background for an
 * orientation, and the Parcel pair copies the whole object in one fixed field order. Each listed
 * product becomes a GridApp holding its own target, title and icon.
 */
package com.quaderia.sdk.internal.promo.model;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.quaderia.sdk.internal.PromotionType;
import com.quaderia.sdk.internal.promo.model.properties.PromotionButton;
import com.quaderia.sdk.internal.promo.model.properties.PromotionImage;
import com.quaderia.sdk.internal.promo.model.properties.PromotionString;
import com.quaderia.sdk.internal.promo.model.properties.Target;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GridPromotion extends Promotion implements Parcelable
{
	public PromotionImage topIcon;

	public String topText;

	/**
	 * Colors are ARGB ints from Color.parseColor, so an unknown color string throws
	 * IllegalArgumentException out of the constructor rather than a JSONException.
	 */
	public int topTextColor;

	public int topBackgroundColor;

	private int backgroundColor;

	public PromotionImage productIcon;

	public Target target;

	public PromotionString productTitle;

	/**
	 * Written and read with writeValue and readValue, which also carry a null Float.
	 */
	public Float rating;

	private PromotionImage portraitBackground;

	private PromotionImage landscapeBackground;

	public PromotionButton actionButton;

	/**
	 * Raw list of GridApp entries; the Parcel constructor reads into this same instance, which the
	 * field initializer has already created because it runs right after super(in).
	 */
	public List products = new ArrayList();

	public PromotionImage footerIcon;

	private String footerText;

	public String footerLink;

	public GridPromotion(final String json)
	{
		// The base constructor checks meta first, so a wrong type or format version throws before
		// any presentation field is read.
		super(json);
		try
		{
			final JSONObject presentation = new JSONObject(json).getJSONObject("presentation");

			final JSONObject topBar = presentation.getJSONObject("topBar");
			if (topBar.has("icon"))
			{
				this.topIcon = new PromotionImage(topBar.getJSONObject("icon"));
			}
			// optString yields an empty string when the key is missing, unlike the getString calls
			// below, which throw.
			this.topText = topBar.optString("text");
			this.topTextColor = Color.parseColor(topBar.getString("color"));
			this.topBackgroundColor = Color.parseColor(topBar.getString("backgroundColor"));
			this.backgroundColor = Color.parseColor(presentation.getString("backgroundColor"));

			final JSONObject productJson = presentation.getJSONObject("featuredProduct");
			this.target = new Target(productJson.getJSONObject("target"));
			this.productTitle = new PromotionString(productJson.getJSONObject("productTitle"));
			this.productIcon = new PromotionImage(productJson.getJSONObject("icon"));
			// The rating arrives as a string; a non-numeric value throws NumberFormatException,
			// which is itself an IllegalArgumentException and is not caught here.
			this.rating = Float.valueOf(productJson.getString("rating"));
			this.portraitBackground = new PromotionImage(productJson.getJSONObject("portraitBackgroundImage"));
			// The landscape image is optional while the portrait one is required, so
			// landscapeBackground may stay null; pickBackground covers that case.
			if (productJson.has("landscapeBackgroundImage"))
			{
				this.landscapeBackground = new PromotionImage(productJson.getJSONObject("landscapeBackgroundImage"));
			}
			this.actionButton = new PromotionButton(productJson.getJSONObject("actionButton"));

			// Any product missing target, productTitle or icon throws JSONException, which aborts
			// the whole promotion.
			parseProducts(presentation.getJSONArray("products"));

			final JSONObject footerBar = presentation.getJSONObject("footerBar");
			if (footerBar.has("icon"))
			{
				this.footerIcon = new PromotionImage(footerBar.getJSONObject("icon"));
			}
			this.footerText = footerBar.getString("text");
			this.footerLink = footerBar.getString("link");

		} catch (final JSONException e)
		{
			new StringBuilder("Exception when parsing JSON response: ").append(e.getMessage());
			// All JSON errors turn into one unchecked IllegalArgumentException, so callers see the
			// same exception type for a missing key or a wrong value type.
			throw new IllegalArgumentException("Response JSON is malformed!");
		}
	}

	private void parseProducts(final JSONArray array) throws JSONException
	{
		for (int i = 0; i < array.length(); i++)
		{
			final JSONObject appJson = array.getJSONObject(i);
			final Target target = new Target(appJson.getJSONObject("target"));
			final PromotionString title = new PromotionString(appJson.getJSONObject("productTitle"));
			final PromotionImage icon = new PromotionImage(appJson.getJSONObject("icon"));
			products.add(new GridApp(target, title, icon));
		}
	}

	/**
	 * Any orientation other than portrait, including landscape and undefined, selects the
	 * landscape image first. Example: landscape with no landscapeBackgroundImage in the JSON
	 * returns the portrait image; if both are null the result is null.
	 */
	public final PromotionImage pickBackground(final int orientation)
	{
		PromotionImage pick = orientation == Configuration.ORIENTATION_PORTRAIT ?
				this.portraitBackground : this.landscapeBackground;
		final PromotionImage other = orientation == Configuration.ORIENTATION_PORTRAIT ?
				this.landscapeBackground : this.portraitBackground;
		if (pick == null)
		{
			pick = other;
		}
		return pick;
	}

	@Override
	public final String getType()
	{
		return PromotionType.GRID.value;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags)
	{
		// The base fields must come first, matching super(in) in the Parcel constructor; every
		// write below has a read in the same position there.
		super.writeToParcel(dest, flags);
		dest.writeParcelable(this.topIcon, flags);
		dest.writeString(this.topText);
		dest.writeInt(this.topTextColor);
		dest.writeInt(this.topBackgroundColor);
		dest.writeInt(this.backgroundColor);
		dest.writeParcelable(this.target, flags);
		dest.writeParcelable(this.productTitle, flags);
		dest.writeParcelable(this.productIcon, flags);
		dest.writeValue(this.rating);
		dest.writeParcelable(this.portraitBackground, flags);
		dest.writeParcelable(this.landscapeBackground, flags);
		dest.writeParcelable(this.actionButton, flags);
		// writeTypedList stores the GridApp entries, which readTypedList rebuilds with
		// GridApp.CREATOR.
		dest.writeTypedList(this.products);
		dest.writeParcelable(this.footerIcon, flags);
		dest.writeString(this.footerText);
		dest.writeString(this.footerLink);
	}

	public static final Creator CREATOR = new Creator()
	{
		@Override public Object createFromParcel(final Parcel source)
		{
			return new GridPromotion(source);
		}

		@Override public Object[] newArray(final int size)
		{
			return new GridPromotion[size];
		}
	};

	private GridPromotion(final Parcel in)
	{
		super(in);
		this.topIcon = in.readParcelable(PromotionImage.class.getClassLoader());
		this.topText = in.readString();
		this.topTextColor = in.readInt();
		this.topBackgroundColor = in.readInt();
		this.backgroundColor = in.readInt();
		this.target = in.readParcelable(Target.class.getClassLoader());
		this.productTitle = in.readParcelable(PromotionString.class.getClassLoader());
		this.productIcon = in.readParcelable(PromotionImage.class.getClassLoader());
		this.rating = (Float) in.readValue(Float.class.getClassLoader());
		this.portraitBackground = in.readParcelable(PromotionImage.class.getClassLoader());
		this.landscapeBackground = in.readParcelable(PromotionImage.class.getClassLoader());
		this.actionButton = in.readParcelable(PromotionButton.class.getClassLoader());
		in.readTypedList(this.products, GridApp.CREATOR);
		this.footerIcon = in.readParcelable(PromotionImage.class.getClassLoader());
		this.footerText = in.readString();
		this.footerLink = in.readString();
	}

	/**
	 * One non-featured product in the grid, with target, title and icon set once and never
	 * changed.
	 */
	public static class GridApp implements Parcelable, Serializable
	{
		public final PromotionImage icon;

		public final Target target;

		public final PromotionString title;

		public GridApp(final Target target, final PromotionString title, final PromotionImage icon)
		{
			this.target = target;
			this.title = title;
			this.icon = icon;
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags)
		{
			// Written in the order target, title, icon, which the Parcel constructor below reads
			// back the same way.
			dest.writeParcelable(this.target, 0);
			dest.writeParcelable(this.title, flags);
			dest.writeParcelable(this.icon, 0);
		}

		public static final Creator CREATOR = new Creator()
		{
			@Override public Object createFromParcel(final Parcel source)
			{
				return new GridApp(source);
			}

			@Override public Object[] newArray(final int size)
			{
				return new GridApp[size];
			}
		};

		private GridApp(final Parcel in)
		{
			this.target = in.readParcelable(Target.class.getClassLoader());
			this.title = in.readParcelable(PromotionString.class.getClassLoader());
			this.icon = in.readParcelable(PromotionImage.class.getClassLoader());
		}
	}
}
