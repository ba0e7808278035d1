/*
 * Holds settings for a breakpoint, read once from a JSON string and passed between Android
 * components as a Parcel. The public JSON constructor fills every field. writeToParcel and the
 * private Parcel constructor must handle the same six values in the same order, because Parcel
 * data carries no field names.
 */
package com.quaderia.sdk.internal.promo.model.properties;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class BreakpointSettings implements Parcelable
{
	public float	frequency;
	public boolean	cacheResources;
	public long		cacheExpiration;
	public boolean	reloadOnPresent;
	public boolean	checkForContentHashMatchOnPresent;
	public String	hash;

	public BreakpointSettings(String jsonString) {
		try {
			JSONObject tree = new JSONObject(jsonString);

			// frequency arrives as a JSON string and goes through Float.valueOf. A non-numeric
			// string throws NumberFormatException, which the JSONException handler below does not
			// catch.
			this.frequency = Float.valueOf(tree.getString("frequency"));
			this.cacheResources = tree.getBoolean("cacheResources");
			this.cacheExpiration = tree.getLong("cacheExpiration");
			this.reloadOnPresent = tree.getBoolean("reloadOnPresent");
			this.checkForContentHashMatchOnPresent = tree.getBoolean("checkForContentHashMatchOnPresent");
			// hash is the only optional key. When it is absent, optString yields an empty string,
			// while a missing required key throws.
			this.hash = tree.optString("hash");
		} catch (JSONException e) {
			new StringBuilder("Exception when parsing JSON response: ").append(e.getMessage());
			// A missing or wrongly typed required key ends here, so callers see one unchecked
			// exception type.
			throw new IllegalArgumentException("Response JSON is malformed!");
		}
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeFloat(frequency);
		// Booleans travel as single bytes, 1 for true and 0 for false. The reader treats any
		// nonzero byte as true.
		out.writeByte((byte) (cacheResources ? 1 : 0));
		out.writeLong(cacheExpiration);
		out.writeByte((byte) (reloadOnPresent ? 1 : 0));
		out.writeByte((byte) (checkForContentHashMatchOnPresent ? 1 : 0));
		out.writeString(hash);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		public BreakpointSettings createFromParcel(Parcel in) {
			return new BreakpointSettings(in);
		}

		public BreakpointSettings[] newArray(int size) {
			return new BreakpointSettings[size];
		}
	};

	private BreakpointSettings(Parcel in) {
		frequency = in.readFloat();
		cacheResources = in.readByte() != 0;
		cacheExpiration = in.readLong();
		reloadOnPresent = in.readByte() != 0;
		checkForContentHashMatchOnPresent = in.readByte() != 0;
		hash = in.readString();
	}
}
