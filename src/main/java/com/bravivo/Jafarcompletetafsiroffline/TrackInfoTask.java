package com.bravivo.Jafarcompletetafsiroffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The common type of the track info tasks: reads a track's info in the background and hands the
 * playlist item, completed with that info, and its stream metadata to the callback. A cancelled
 * task calls nothing back.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, AudioItem> {
	protected final InfoTaskCallback callback;
	/** The playlist item whose info is read. */
	protected final AudioItem item;
	/** Set in doInBackground by tasks that read a stream's status; empty() otherwise. */
	protected StreamMetadata metadata = StreamMetadata.empty();

	protected TrackInfoTask(InfoTaskCallback callback, AudioItem item) {
		this.callback = callback;
		this.item = item;
	}

	@Override
	protected void onPostExecute(AudioItem item) {
		if (callback != null) {
			if (metadata != StreamMetadata.empty()) {
				callback.setStreamMetadata(item, metadata);
			}
			callback.showInfo(item, metadata);
		}
	}

	/**
	 * The item completed with the tags of the file the retriever was given; a missing title tag,
	 * or a null retriever (a file that could not be read), keeps the item's own title.
	 */
	AudioItem readTags(MediaMetadataRetriever retriever) {
		AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
		builder.url = item.url;
		builder.type = item.streamType;
		builder.description = item.description;
		builder.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		if (builder.title.length() == 0) {
			builder.title = item.title;
		}
		builder.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		builder.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		builder.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		return builder.build();
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever != null ? retriever.extractMetadata(key) : null;
		return value != null ? value.trim() : "";
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException | RuntimeException ex) {
			ex.printStackTrace();
		}
	}
}
