package com.bravivo.Jafarcompletetafsiroffline;

import android.text.Html;

/**
 * A live stream server's status, as its status page (7.html) gives it: one line of current
 * listeners, status (1 connected, 0 not), peak listeners, maximum listeners, unique listeners,
 * bitrate and the song playing.
 */
public class StreamMetadata {
	private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, "");

	public final int connected;
	public final int currentListeners;
	/** The most listeners the server takes. */
	public final int listenerLimit;
	public final int peakListeners;
	public final int maxListeners;
	public final int bitrate;
	private final String notes;

	private StreamMetadata(int connected, int currentListeners, int peakListeners, int maxListeners,
			int bitrate, String notes) {
		this.connected = connected;
		this.currentListeners = currentListeners;
		this.listenerLimit = maxListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.notes = notes;
	}

	/** The shared instance that stands for no metadata; callers compare it by reference. */
	public static StreamMetadata empty() {
		return EMPTY;
	}

	/** The song playing, or empty. */
	public String getNotes() {
		return notes;
	}

	/**
	 * Parse a status page; for example "&lt;body&gt;3,1,9,100,7,128,Artist - Song&lt;/body&gt;".
	 * Returns empty() when the page holds no such line.
	 */
	@SuppressWarnings("deprecation")
	static StreamMetadata parse(String page) {
		// The tags go and the entities of the song title are decoded; the title may hold commas.
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		if (fields.length < 6) {
			return EMPTY;
		}
		try {
			return new StreamMetadata(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[5].trim()), fields.length > 6 ? fields[6].trim() : "");
		} catch (NumberFormatException ex) {
			return EMPTY;
		}
	}
}
