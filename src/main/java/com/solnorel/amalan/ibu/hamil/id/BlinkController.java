/*
 * Runs an action every half second on the main thread, from start() until stop(); the screens
 * use it to blink the current time while playback is paused.
 */
package com.solnorel.amalan.ibu.hamil.id;

import android.os.Handler;
import android.os.Looper;

class BlinkController {

	private static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable action;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			action.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	BlinkController(Runnable action) {
		this.action = action;
	}

	void start() {
		// A second start restarts the beat instead of adding another one.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	void stop() {
		handler.removeCallbacks(tick);
	}
}
