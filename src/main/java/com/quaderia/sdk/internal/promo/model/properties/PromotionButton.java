/*
 * Holds a button's label and two colors parsed from JSON, and can be carried through a Parcel or
 * Java serialization.
 */
package com.quaderia.sdk.internal.promo.model.properties;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionButton implements Parcelable, Serializable
{
	public final String	text;
	public final int	textColor;
	public final int	backgroundColor;

	public PromotionButton(JSONObject o) throws JSONException {
		text = o.getString("text");
		// Color.parseColor turns a string such as "#FF0000" into a packed ARGB int. An
		// unrecognized color string throws IllegalArgumentException, not JSONException.
		textColor = Color.parseColor(o.getString("color"));
		backgroundColor = Color.parseColor(o.getString("backgroundColor"));
	}

	/**
	 * Reads text, then textColor, then backgroundColor, which is the order writeToParcel writes
	 * them.
	 */
	private PromotionButton(Parcel in) {
		text = in.readString();
		textColor = in.readInt();
		backgroundColor = in.readInt();
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(text);
		out.writeInt(textColor);
		out.writeInt(backgroundColor);
	}

	public int describeContents() {
		return 0;
	}

	public static Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		@Override
		public Object createFromParcel(Parcel source) {
			return new PromotionButton(source);
		}

		@Override
		public Object[] newArray(int size) {
			return new PromotionButton[size];
		}
	};
}
