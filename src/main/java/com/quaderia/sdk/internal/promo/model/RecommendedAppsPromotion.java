/*
 * Parses a page of recommended apps: a top bar with text and badge colors, a list of
 * RecommendedApp entries, and page data with size, count, current page and cursor. Entries carry
 * read and seen flags; countUnread tallies the read flag and syncReadFrom marks entries read from
 * another page's seen flags. The Parcel pair copies the page fields before the typed list of
 * entries, and each entry encodes its optional arrow as an ordinal.
 */
package com.quaderia.sdk.internal.promo.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.quaderia.sdk.internal.PromotionType;
import com.quaderia.sdk.internal.promo.model.properties.PromotionButton;
import com.quaderia.sdk.internal.promo.model.properties.PromotionImage;
import com.quaderia.sdk.internal.promo.model.properties.Target;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendedAppsPromotion extends Promotion implements Parcelable
{
	public String topText;

	public int badgeBackgroundColor;

	public int badgeTextColor;

	/**
	 * Raw list of RecommendedApp entries in JSON order; the Parcel constructor fills this same
	 * instance after super(in).
	 */
	public List recommendations = new ArrayList();

	private int size;

	public int count;

	public int currentPage;

	/**
	 * Taken with getString, so a missing cursor key throws JSONException rather than leaving null.
	 */
	public String cursor;

	public RecommendedAppsPromotion(final String json)
	{
		super(json);
		try
		{
			final JSONObject jObj = new JSONObject(json);
			final JSONObject presentation = jObj.getJSONObject("presentation");

			final JSONObject topBarJSON = presentation.getJSONObject("topBar");
			this.topText = topBarJSON.getString("text");
			parseBadge(topBarJSON.getJSONObject("badge"));
			parseRecommendations(presentation.getJSONArray("recommendations"));
			final JSONObject pageJSON = presentation.getJSONObject("page");
			this.size = pageJSON.getInt("size");
			this.count = pageJSON.getInt("count");
			this.currentPage = pageJSON.getInt("currentPage");
			this.cursor = pageJSON.getString("cursor");
		} catch (final JSONException e)
		{
			new StringBuilder("Exception when parsing JSON response: ").append(e.getMessage());
			throw new IllegalArgumentException("Response JSON is malformed!");
		}
	}

	/**
	 * Counts unread entries among the recommendations parsed for this page, whatever its declared
	 * page size.
	 */
	public final int countUnread()
	{
		int n = 0;
		for (int i = 0; i < recommendations.size(); i++)
		{
			final RecommendedApp recommendation = (RecommendedApp) recommendations.get(i);
			if (!recommendation.read)
			{
				n += 1;
			}
		}
		return n;
	}

	/**
	 * An unread entry becomes read when the entry with the same target id in other is seen.
	 * Only the first id match is checked, and read entries are never reset to unread.
	 */
	public final void syncReadFrom(final RecommendedAppsPromotion other)
	{
		// The unchecked casts rely on both lists holding only RecommendedApp objects, which is
		// what parseRecommendations and the Parcel constructor put there.
		for (final RecommendedApp recommendation : (List<RecommendedApp>) recommendations)
		{
			if (!recommendation.read)
			{
				for (final RecommendedApp otherRecommendation : (List<RecommendedApp>) other.recommendations)
				{
					// Every target.trackingId in this list must be non-null, or equals throws
					// NullPointerException.
					if (recommendation.target.trackingId.equals(otherRecommendation.target.trackingId))
					{
						// A match that is not yet seen still stops the inner search, leaving this
						// entry unchanged. Example: ids match and the other entry has seen false,
						// so read stays false and the outer loop moves on.
						if (otherRecommendation.seen)
						{
							recommendation.read = true;
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Both colors are required; an unknown color string makes Color.parseColor throw
	 * IllegalArgumentException, which passes through the JSONException catch in the constructor.
	 */
	public final void parseBadge(final JSONObject badge) throws JSONException
	{
		this.badgeTextColor = Color.parseColor(badge.getString("textColor"));
		this.badgeBackgroundColor = Color.parseColor(badge.getString("backgroundColor"));
	}

	private void parseRecommendations(final JSONArray array) throws JSONException
	{
		for (int i = 0; i < array.length(); i++)
		{
			final JSONObject appJSON = array.getJSONObject(i);
			
			final RecommendedApp app = new RecommendedApp();
			app.title = appJSON.getString("productTitle");
			// read comes from the JSON and must be a boolean or a string that getBoolean accepts;
			// seen is not set here and so starts false.
			app.read = appJSON.getBoolean("read");
			app.description = appJSON.getString("description");
			app.target = new Target(appJSON.getJSONObject("target"));
			app.image = new PromotionImage(appJSON.getJSONObject("image"));

			// The badge is optional; without it badgeText, trendingNumber, trendingArrow and
			// trendingIcon stay null. Inside a badge, missing text or trendingNumber become empty
			// strings through optString.
			final JSONObject badgeJSON = appJSON.optJSONObject("badge");
			if (badgeJSON != null)
			{
				app.badgeText = badgeJSON.optString("text");
				app.trendingNumber = badgeJSON.optString("trendingNumber");
				if (badgeJSON.has("trendingArrow"))
				{
					// Enum valueOf is case-sensitive, so only up, down or none are accepted; any
					// other string throws IllegalArgumentException out of the constructor.
					app.trendingArrow = TrendingArrow.valueOf(badgeJSON.optString("trendingArrow"));
				}
				if (badgeJSON.has("trendingIcon"))
				{
					app.trendingIcon = new PromotionImage(badgeJSON.getJSONObject("trendingIcon"));
				}
			}
			// actionButton is required, so an entry without it aborts parsing of the whole page.
			app.actionButton = new PromotionButton(appJSON.getJSONObject("actionButton"));
			recommendations.add(app);
		}
	}

	@Override
	public final String getType()
	{
		return PromotionType.RECOMMENDED_APPS.value;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override public void writeToParcel(final Parcel dest, final int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeString(this.topText);
		dest.writeInt(this.badgeBackgroundColor);
		dest.writeInt(this.badgeTextColor);
		dest.writeInt(this.size);
		dest.writeInt(this.count);
		dest.writeInt(this.currentPage);
		dest.writeString(this.cursor);
		// The entry list is written last, after the page fields, matching the read order in the
		// Parcel constructor.
		dest.writeTypedList(this.recommendations);
	}

	public static final Creator CREATOR = new Creator()
	{
		@Override public Object createFromParcel(final Parcel source)
		{
			return new RecommendedAppsPromotion(source);
		}

		@Override public Object[] newArray(final int size)
		{
			return new RecommendedAppsPromotion[size];
		}
	};

	private RecommendedAppsPromotion(final Parcel in)
	{
		super(in);
		this.topText = in.readString();
		this.badgeBackgroundColor = in.readInt();
		this.badgeTextColor = in.readInt();
		this.size = in.readInt();
		this.count = in.readInt();
		this.currentPage = in.readInt();
		this.cursor = in.readString();
		in.readTypedList(this.recommendations, RecommendedApp.CREATOR);
	}

	/**
	 * Entries travel through a Parcel by ordinal, so reordering these constants changes which
	 * arrow an ordinal reads back as.
	 */
	public static enum TrendingArrow
	{
		up, down, none
	}

	public static class RecommendedApp implements Parcelable, Serializable
	{
		public String title;

		public boolean read;

		public String description;

		public PromotionImage image;

		private String badgeText;

		public String trendingNumber;

		public TrendingArrow trendingArrow;

		private PromotionImage trendingIcon;

		public PromotionButton actionButton;

		public Target target;

		/**
		 * Not read from the JSON; the code here copies it through the Parcel, and syncReadFrom
		 * reads it on the other page's entries.
		 */
		public boolean seen;

		public RecommendedApp()
		{
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags)
		{
			dest.writeString(this.title);
			// Booleans are written as one byte each, 1 or 0, and any non-zero byte reads back as
			// true.
			dest.writeByte(read ? (byte) 1 : (byte) 0);
			dest.writeString(this.description);
			dest.writeParcelable(this.target, 0);
			dest.writeParcelable(this.image, 0);
			dest.writeString(this.badgeText);
			dest.writeString(this.trendingNumber);
			// A null arrow is written as -1 and each other arrow as its ordinal; the Parcel
			// constructor maps -1 back to null. Example: down is written as 1 and read back as
			// TrendingArrow.values()[1].
			dest.writeInt(this.trendingArrow == null ? -1 : this.trendingArrow.ordinal());
			dest.writeParcelable(this.trendingIcon, 0);
			dest.writeParcelable(this.actionButton, 0);
			dest.writeByte(seen ? (byte) 1 : (byte) 0);
		}

		public static final Creator CREATOR = new Creator()
		{
			@Override public Object createFromParcel(final Parcel source)
			{
				return new RecommendedApp(source);
			}

			@Override public Object[] newArray(final int size)
			{
				return new RecommendedApp[size];
			}
		};

		private RecommendedApp(final Parcel in)
		{
			this.title = in.readString();
			this.read = in.readByte() != 0;
			this.description = in.readString();
			this.target = in.readParcelable(Target.class.getClassLoader());
			this.image = in.readParcelable(PromotionImage.class.getClassLoader());
			this.badgeText = in.readString();
			this.trendingNumber = in.readString();
			int tmpTrendingArrow = in.readInt();
			this.trendingArrow = tmpTrendingArrow == -1 ? null : TrendingArrow.values()[tmpTrendingArrow];
			this.trendingIcon = in.readParcelable(PromotionImage.class.getClassLoader());
			this.actionButton = in.readParcelable(PromotionButton.class.getClassLoader());
			seen = in.readByte() != 0;
		}
	}
}
