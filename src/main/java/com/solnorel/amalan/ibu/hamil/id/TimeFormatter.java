/*
 * Formats a playback time in milliseconds as "m:ss", or "h:mm:ss" from an hour up.
 */
package com.solnorel.amalan.ibu.hamil.id;

import java.util.Locale;

final class TimeFormatter {

	private TimeFormatter() {
	}

	static String format(int millis) {
		if (millis < 0) {
			return "0:00";
		}
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		seconds = seconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
