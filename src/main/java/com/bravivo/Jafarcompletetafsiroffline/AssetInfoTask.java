package com.bravivo.Jafarcompletetafsiroffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled track from its asset file descriptor, which it closes when done. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	public AssetInfoTask(InfoTaskCallback callback, AudioItem item) {
		super(callback, item);
	}

	@Override
	protected AudioItem doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		} catch (RuntimeException ex) {
			// The retriever cannot read the file: the dialog still opens, without tags.
			ex.printStackTrace();
			return readTags(null);
		} finally {
			release(retriever);
			try {
				afd.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
}
