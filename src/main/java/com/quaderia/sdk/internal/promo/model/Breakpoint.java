/*
 * Holds a named breakpoint with its settings, its promotion and a flag for whether it came from
 * cache, and lets the whole group travel through an Android Parcel. writeToParcel and the private
 * Parcel constructor must keep the same field order: name, settings, promotion, then the flag as
 * an int.
 */
package com.quaderia.sdk.internal.promo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaderia.sdk.internal.promo.model.properties.BreakpointSettings;

public class Breakpoint implements Parcelable
{
    public String name;

    public BreakpointSettings settings;

    public Promotion promotion;

    public boolean fromCache;

    public Breakpoint(final String name, final BreakpointSettings settings, final Promotion promotion)
    {
        this.name = name;
        this.settings = settings;
        this.promotion = promotion;
        // Objects built here always start as not from cache; only the Parcel path can restore a
        // true value.
        this.fromCache = false;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        dest.writeString(this.name);
        dest.writeParcelable(this.settings, 0);
        dest.writeParcelable(this.promotion, 0);
        // Stored as 1 or 0, and on reading any non-zero int comes back as true.
        dest.writeInt(this.fromCache ? 1 : 0);
    }

    public static Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        @Override
        public Object createFromParcel(final Parcel source)
        {
            return new Breakpoint(source);
        }

        @Override
        public Object[] newArray(final int size)
        {
            return new Breakpoint[size];
        }
    };

    private Breakpoint(final Parcel in)
    {
        this.name = in.readString();
        this.settings = in.readParcelable(BreakpointSettings.class.getClassLoader());
        this.promotion = in.readParcelable(Promotion.class.getClassLoader());
        this.fromCache = in.readInt() != 0;
    }
}
