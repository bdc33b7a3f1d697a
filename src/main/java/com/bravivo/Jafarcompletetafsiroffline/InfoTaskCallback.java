package com.bravivo.Jafarcompletetafsiroffline;

/** Receives what a track info task found, on the main thread. */
public interface InfoTaskCallback {
	/** A live stream's server status has been read; called before showInfo. */
	void setStreamMetadata(AudioItem item, StreamMetadata metadata);

	/** The info is complete: the item read from the track and its stream metadata (or empty()). */
	void showInfo(AudioItem item, StreamMetadata metadata);
}
