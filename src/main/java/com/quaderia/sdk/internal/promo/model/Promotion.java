/*
 * Base for all promotion types: it keeps the raw JSON and the meta fields, and the static create
 * reads meta.type to build the matching subclass. Each subclass constructor calls the JSON
 * constructor here first, which checks the format version and that meta.type equals the subclass's
 * getType().
 */
package com.quaderia.sdk.internal.promo.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quaderia.sdk.internal.PromotionType;
import com.quaderia.sdk.internal.exceptions.NetworkException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Promotion implements Parcelable
{
	protected final String json;

	protected String dataHash;

	protected String tracking;

	public static Promotion create(final String json)
	{
		// Null or empty input yields null rather than an exception.
		if (TextUtils.isEmpty(json))
		{
			return null;
		}
		PromotionType type;
		try
		{
			type = PromotionType.fromValue(new JSONObject(json).getJSONObject("meta").getString("type"));
		} catch (final JSONException e)
		{
			new StringBuilder("Exception when parsing JSON response: ").append(e.getMessage());
			throw new IllegalArgumentException("Response JSON is malformed!");
		}
		// The JSON is parsed again by the chosen constructor, which checks meta a second time and
		// then reads its own presentation block.
		switch (type)
		{
			case INTERSTITIAL:
				return new InterstitialPromotion(json);
			case GRID:
				return new GridPromotion(json);
			case RECOMMENDED_APPS:
				return new RecommendedAppsPromotion(json);
			default:
				throw new NetworkException("Unknown promotion");
		}
	}

	protected Promotion(final String json)
	{
		this.json = json;
		try
		{
			final JSONObject meta = new JSONObject(this.json).getJSONObject("meta");
			this.dataHash = meta.getString("dataHash");
			this.tracking = meta.getString("tracking");
			final int version = meta.getInt("formatVersion");
			// Only format version 3 is accepted; any other value throws NetworkException.
			if (version != 3)
			{
				throw new NetworkException("Unknown promotion UI version: " + version);
			}
			final String type = meta.getString("type");
			// getType() runs while the subclass is still being built, so an override must return a
			// constant and must not read subclass fields.
			if (!type.equals(this.getType()))
			{
				throw new NetworkException("Invalid type: " + type + " expected: " + this.getType());
			}
		} catch (final JSONException e)
		{
			new StringBuilder("Exception when parsing JSON response: ").append(e.getMessage());
			throw new IllegalArgumentException("Response JSON is malformed!");
		}
	}

	public final String getTracking()
	{
		return tracking;
	}

	abstract public String getType();

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags)
	{
		dest.writeString(this.json);
		dest.writeString(this.dataHash);
		dest.writeString(this.tracking);
	}

	protected Promotion(final Parcel in)
	{
		this.json = in.readString();
		this.dataHash = in.readString();
		this.tracking = in.readString();
	}
}
