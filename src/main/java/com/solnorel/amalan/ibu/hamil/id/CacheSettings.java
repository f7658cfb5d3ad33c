package com.solnorel.amalan.ibu.hamil.id;

/**
 * The audio cache settings. The app has no screen to change them, so they keep their defaults.
 */
final class CacheSettings {

	// 	Caching is on: downloads are stored and cached files are checked and used
	static boolean isEnabled() {
		return true;
	}

	// 	Queued downloads that stopped are not restarted by the screens' cache sync
	static boolean isAutoRemove() {
		return false;
	}
}
