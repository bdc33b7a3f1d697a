package com.bravivo.Jafarcompletetafsiroffline;

import android.media.MediaMetadataRetriever;

/** Reads the tags of a track stored as a file, given its path. */
public class FileInfoTask extends TrackInfoTask<String> {
	public FileInfoTask(InfoTaskCallback callback, AudioItem item) {
		super(callback, item);
	}

	@Override
	protected AudioItem doInBackground(String... params) {
		String path = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			return readTags(retriever);
		} catch (RuntimeException ex) {
			// The retriever cannot read the file: the dialog still opens, without tags.
			ex.printStackTrace();
			return readTags(null);
		} finally {
			release(retriever);
		}
	}
}
