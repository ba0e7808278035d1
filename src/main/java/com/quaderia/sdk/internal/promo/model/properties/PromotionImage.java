/*
 * Parses one image entry of promotion JSON and carries it between components as a Parcelable or
 * Serializable value. The JSON constructor fills every field. writeToParcel and the private Parcel
 * constructor mirror each other field for field.
 */
package com.quaderia.sdk.internal.promo.model.properties;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaderia.sdk.dependencies.imageloader.core.request.ImageScaleType;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An image reference from promotion JSON: its URL and, when both "width" and "height" are given,
 * the size to load it at, how to scale it into that size ("scale": "fit" or "crop") and whether
 * to round its corners.
 */
public class PromotionImage implements Parcelable, Serializable
{
	public final String			url;
	public final int			width;
	public final int			height;
	public final boolean		resizable;
	public final ImageScaleType	scale;
	public final boolean		rounded;

	public PromotionImage(JSONObject o) throws JSONException {
		// getString throws JSONException when "url" is absent, so an image without a URL fails the
		// whole parse.
		url = o.getString("url");
		// The image only has a size when both dimensions are given.
		resizable = o.has("width") && o.has("height");
		// Example: with only "width": 300 present, resizable is false and both sizes are 0.
		width = resizable ? o.getInt("width") : 0;
		height = resizable ? o.getInt("height") : 0;
		// Anything other than "crop" scales the image to fit.
		scale = "crop".equalsIgnoreCase(o.optString("scale")) ? ImageScaleType.CROP : ImageScaleType.FIT;
		// optBoolean yields false when "rounded" is missing.
		rounded = o.optBoolean("rounded");
	}

	private PromotionImage(Parcel in) {
		url = in.readString();
		width = in.readInt();
		height = in.readInt();
		resizable = in.readByte() != 0;
		// Reads back the ordinal that writeToParcel wrote, so ImageScaleType's constant order must
		// be the same on both sides; an out-of-range ordinal throws.
		scale = ImageScaleType.values()[in.readInt()];
		rounded = in.readByte() != 0;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Order must match the Parcel constructor: url, width, height, resizable, scale, rounded.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeInt(width);
		out.writeInt(height);
		out.writeByte((byte) (resizable ? 1 : 0));
		out.writeInt(scale.ordinal());
		out.writeByte((byte) (rounded ? 1 : 0));
	}

	/**
	 * Parcelable requires this field; the framework uses it to rebuild single instances and
	 * arrays.
	 */
	public static final Parcelable.Creator<PromotionImage> CREATOR = new Parcelable.Creator<PromotionImage>()
	{
		@Override
		public PromotionImage createFromParcel(Parcel source) {
			return new PromotionImage(source);
		}

		@Override
		public PromotionImage[] newArray(int size) {
			return new PromotionImage[size];
		}
	};
}
