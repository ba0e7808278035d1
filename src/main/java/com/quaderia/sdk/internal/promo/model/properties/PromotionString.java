/*
 * Holds a piece of text and its color from JSON, and can be carried through a Parcel or Java
 * serialization in the same way as PromotionButton.
 */
package com.quaderia.sdk.internal.promo.model.properties;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionString implements Parcelable, Serializable
{
	public String	text;
	public int		color;

	public PromotionString(JSONObject o) throws JSONException {
		text = o.getString("text");
		// The color is kept as the int from Color.parseColor, so the Parcel carries it with
		// writeInt and not as the original string.
		color = Color.parseColor(o.getString("color"));
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(text);
		dest.writeInt(color);
	}

	public static Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		@Override
		public Object createFromParcel(Parcel source) {
			return new PromotionString(source);
		}

		@Override
		public Object[] newArray(int size) {
			return new PromotionString[size];
		}
	};

	/**
	 * Must read text then color, matching writeToParcel.
	 */
	private PromotionString(Parcel in) {
		text = in.readString();
		color = in.readInt();
	}
}
