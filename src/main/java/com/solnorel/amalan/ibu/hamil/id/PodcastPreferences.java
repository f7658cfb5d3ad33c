/*
 * The user's podcast settings, kept in the default shared preferences.
 */
package com.solnorel.amalan.ibu.hamil.id;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

	private static final String KEY_PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	// 	How tracks are played; a PlayerType name, STREAM when none is saved
	static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
