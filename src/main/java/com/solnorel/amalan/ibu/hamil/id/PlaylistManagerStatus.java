/*
 * The state of a playlist manager, kept by name in its preferences.
 */
package com.solnorel.amalan.ibu.hamil.id;

enum PlaylistManagerStatus {
	UNKNOWN,
	LOADING,
	EXPANDING,
	SAVING,
	SAVED,
	EXPANDED,
	STALE,
	FRESH,
	NOT_FOUND,
	ERROR_LOADING,
	ERROR_SAVING,
	ERROR_EXPANDING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}
