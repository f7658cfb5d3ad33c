package com.solnorel.amalan.ibu.hamil.id;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. The url is an asset file name (relative to the playlist's folder), a
 * file path, or an http(s) URL, as the type says.
 */
public class AudioItem implements Parcelable {

	enum TrackType {
		ASSET, FILE, URL, STREAM, PODCAST;

		// A live stream has no end and no length
		boolean isLiveStream() {
			return this == STREAM;
		}

		// The names of the track types array: "asset", "file", "url", "stream", "podcast"
		static TrackType fromName(String name) {
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	String title, url, description, artist, album, year;
	TrackType type;

	AudioItem(String title, String url, String description, TrackType type) {
		this.title = title;
		this.url = url;
		this.description = description;
		this.type = type;
	}

	private AudioItem(Parcel in) {
		title = in.readString();
		url = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		String typeName = in.readString();
		type = typeName != null ? TrackType.valueOf(typeName) : null;
	}

	// An item that matches no track
	static AudioItem empty() {
		return new AudioItem("", "", "", null);
	}

	static boolean isSameItem(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameAs(b));
	}

	boolean isSameAs(AudioItem other) {
		return other != null && type == other.type && TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title);
	}

	boolean isAsset() {
		return type == TrackType.ASSET;
	}

	// Only downloadable remote files go to the cache; a live stream never ends
	boolean isCacheable() {
		return type == TrackType.URL;
	}

	// Remote tracks have an address worth sharing
	boolean isShareable() {
		return type == TrackType.URL || type == TrackType.STREAM;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(url);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(type != null ? type.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
