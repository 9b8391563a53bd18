/*
 * Holds one track's uri, texts and type, deriving a missing type from the uri. Items pass between
 * components as Parcelables, with the type written by its enum name. equals compares every field,
 * while isSame compares only the uris.
 */
package com.mitedor.usadonm;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable
{
	public String uri, title, description, album, artist, genre;
	public TrackType type;

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	/**
	 * The names are the entries of the Audio453610_track_types array.
	 */
	public enum TrackType
	{
		ASSET("asset"), FILE("file"), URL("url"), LIVE_STREAM("stream"), PLAYLIST("playlist");

		/**
		 * The name that fromName matches, ignoring case.
		 */
		private final String key;

		TrackType(final String key)
		{
			this.key = key;
		}

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}

		/**
		 * Null for an unknown name; the AudioItem constructor then picks the type from the uri.
		 */
		public static TrackType fromName(final String name)
		{
			for (final TrackType type : values())
			{
				// equalsIgnoreCase(null) is false, so a null name also gives null.
				if (type.key.equalsIgnoreCase(name))
					return type;
			}
			return null;
		}
	}

	/**
	 * A null type stands for an unknown one: URL for an http(s) uri, else ASSET.
	 */
	public AudioItem(final String uri, final String title, final String description, final TrackType type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type != null ? type : (isHttp(uri) ? TrackType.URL : TrackType.ASSET);
	}

	private AudioItem(final Parcel in)
	{
		// Reads in the order writeToParcel writes. valueOf takes the enum name, so the null
		// fallback never applies here, and an unknown name throws IllegalArgumentException.
		this(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
		this.album = in.readString();
		this.artist = in.readString();
		this.genre = in.readString();
	}

	private static boolean isHttp(final String uri)
	{
		// regionMatches returns false for a uri shorter than the prefix rather than throwing.
		return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
			|| uri.regionMatches(true, 0, "https://", 0, 8));
	}

	public boolean hasPublicUri()
	{
		return isHttp(this.uri);
	}

	public boolean isDownloadable()
	{
		return this.hasPublicUri();
	}

	public boolean isAsset()
	{
		return this.type == TrackType.ASSET;
	}

	public static AudioItem empty()
	{
		return EMPTY;
	}

	public static boolean isSame(final AudioItem a, final AudioItem b)
	{
		// Two nulls count as the same track; a null and a non-null do not.
		return a == null ? b == null : b != null && TextUtils.equals(a.uri, b.uri);
	}

	/**
	 * The last path segment: "http://host/a/b.mp3?x=1" gives "b.mp3".
	 */
	public static String getBaseUri(final String uri)
	{
		// The limit of 2 keeps only the text before the first '?' or '#'. A path with no '/' comes
		// back whole, since lastIndexOf gives -1. The uri must not be null.
		final String path = uri.split("[?#]", 2)[0];
		return path.substring(path.lastIndexOf('/') + 1);
	}

	@Override
	public boolean equals(final Object other)
	{
		if (this == other)
			return true;
		if (!(other instanceof AudioItem))
			return false;
		final AudioItem item = (AudioItem) other;
		// TextUtils.equals treats two nulls as equal, so unset album, artist or genre fields
		// match.
		return TextUtils.equals(this.uri, item.uri) && TextUtils.equals(this.title, item.title)
			&& TextUtils.equals(this.description, item.description) && TextUtils.equals(this.album, item.album)
			&& TextUtils.equals(this.artist, item.artist) && TextUtils.equals(this.genre, item.genre)
			&& this.type == item.type;
	}

	@Override
	public int hashCode()
	{
		// Hashes the same fields equals compares, so equal items get equal hashes; Arrays.hashCode
		// accepts null elements.
		return Arrays.hashCode(new Object[] {this.uri, this.title, this.description, this.album, this.artist,
			this.genre, this.type});
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags)
	{
		out.writeString(this.uri);
		out.writeString(this.title);
		out.writeString(this.description);
		// The enum name is read back with TrackType.valueOf in the parcel constructor.
		out.writeString(this.type.name());
		out.writeString(this.album);
		out.writeString(this.artist);
		out.writeString(this.genre);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(final Parcel in)
		{
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(final int size)
		{
			return new AudioItem[size];
		}
	};
}
