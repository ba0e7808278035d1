/*
 * Holds a promotion's target app as three strings read from JSON and passes them through Parcel or
 * Java serialization unchanged.
 */
package com.quaderia.sdk.internal.promo.model.properties;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app a promotion points at from promotion JSON: its package name, the store URL to open and
 * the tracking id reported for it.
 */
public class Target implements Parcelable, Serializable
{
	public final String	packageName;
	public final String	storeUrl;
	public final String	trackingId;

	public Target(JSONObject o) throws JSONException {
		// All three keys are required: getString throws JSONException on a missing one, so a
		// partial Target is never built.
		packageName = o.getString("packageName");
		storeUrl = o.getString("storeUrl");
		trackingId = o.getString("trackingId");
	}

	/**
	 * Reads the strings in the same order writeToParcel writes them.
	 */
	private Target(Parcel in) {
		packageName = in.readString();
		storeUrl = in.readString();
		trackingId = in.readString();
	}

	/**
	 * Order must match the Parcel constructor: package name, store URL, tracking id.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(packageName);
		out.writeString(storeUrl);
		out.writeString(trackingId);
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Parcelable requires this field; the framework uses it to rebuild single instances and
	 * arrays.
	 */
	public static final Parcelable.Creator<Target> CREATOR = new Parcelable.Creator<Target>()
	{
		@Override
		public Target createFromParcel(Parcel source) {
			return new Target(source);
		}

		@Override
		public Target[] newArray(int size) {
			return new Target[size];
		}
	};
}
