package com.bravivo.Jafarcompletetafsiroffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The common type of the track info tasks: reads a track's info in the background and hands the
 * item and its stream metadata to the callback. A cancelled task calls nothing back.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, AudioItem> {
	protected final InfoTaskCallback callback;
	/** Set in doInBackground by tasks that read a stream's status; empty() otherwise. */
	protected StreamMetadata metadata = StreamMetadata.empty();

	protected TrackInfoTask(InfoTaskCallback callback) {
		this.callback = callback;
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
	 * Build the item from the tags of the file the retriever was given; a missing tag, or a null
	 * retriever (a file that could not be read), leaves its field empty (the dialog then shows its
	 * no-title text).
	 */
	static AudioItem readTags(MediaMetadataRetriever retriever, String url, AudioItem.AudioItemType type) {
		AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
		builder.url = url;
		builder.type = type;
		builder.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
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
