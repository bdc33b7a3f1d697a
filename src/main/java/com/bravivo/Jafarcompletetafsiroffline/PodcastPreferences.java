package com.bravivo.Jafarcompletetafsiroffline;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
	private static final String PLAYER_TYPE = "PlayerType";

	private PodcastPreferences() {
	}

	/** The saved player type, or STREAM when none (or an unknown one) is saved. */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, PlayerType.STREAM.name());
		try {
			return PlayerType.valueOf(name);
		} catch (IllegalArgumentException e) {
			return PlayerType.STREAM;
		}
	}
}
