package com.solnorel.amalan.ibu.hamil.id;

/**
 * The tags of an audio file; a tag the file lacks is null.
 */
class TrackMeta {
	String artist;
	String album;
	String year;
}
