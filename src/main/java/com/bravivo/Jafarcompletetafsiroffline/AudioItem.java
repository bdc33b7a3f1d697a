package com.bravivo.Jafarcompletetafsiroffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset, a file or a stream, with its title, description and tags.
 */
public class AudioItem implements Parcelable {
	/** Where a track comes from; the stream kinds are played over the network. */
	public enum AudioItemType {
		ASSET,
		FILE,
		STREAM,
		LIVE_STREAM;

		/** A live stream has no end and no file to keep, as a radio station. */
		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItemBuilder builder = new AudioItemBuilder();
			builder.url = in.readString();
			builder.title = in.readString();
			builder.description = in.readString();
			builder.artist = in.readString();
			builder.album = in.readString();
			builder.year = in.readString();
			builder.type = AudioItemType.valueOf(in.readString());
			return builder.build();
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	private static final AudioItem EMPTY = new AudioItemBuilder().build();

	public final String url;
	public final String title;
	public final String description;
	public final String artist;
	public final String album;
	public final String year;
	public final AudioItemType streamType;

	AudioItem(AudioItemBuilder builder) {
		url = builder.url;
		title = builder.title;
		description = builder.description;
		artist = builder.artist;
		album = builder.album;
		year = builder.year;
		streamType = builder.type;
	}

	/** The shared item that stands for no track; callers compare it by reference. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** True when both are the same track: the same URL, whatever its case or trailing slash. */
	public static boolean isSameItem(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			return a == b;
		}
		return a.url != null && b.url != null && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
	}

	/** The URL without surrounding blanks or a trailing slash, for comparing tracks. */
	public static String normalizeUrl(String url) {
		String normalized = url.trim();
		while (normalized.endsWith("/")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized;
	}

	public boolean isStream() {
		return streamType == AudioItemType.STREAM || streamType == AudioItemType.LIVE_STREAM;
	}

	public boolean isAsset() {
		return streamType == AudioItemType.ASSET;
	}

	/** A stream's URL is worth showing and sharing; a bundled track's is not. */
	public boolean shouldShowUrl() {
		return isStream();
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof AudioItem)) {
			return false;
		}
		AudioItem item = (AudioItem) other;
		return TextUtils.equals(url, item.url) && TextUtils.equals(title, item.title)
				&& TextUtils.equals(description, item.description) && TextUtils.equals(artist, item.artist)
				&& TextUtils.equals(album, item.album) && TextUtils.equals(year, item.year)
				&& streamType == item.streamType;
	}

	@Override
	public int hashCode() {
		return (url != null ? url.hashCode() : 0) * 31 + (title != null ? title.hashCode() : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(streamType.name());
	}

	/** Collects a track's fields; the item itself is immutable. */
	public static class AudioItemBuilder {
		public String url = "";
		public String title = "";
		public String description = "";
		public String artist = "";
		public String album = "";
		public String year = "";
		public AudioItemType type = AudioItemType.ASSET;

		public AudioItem build() {
			return new AudioItem(this);
		}
	}
}
