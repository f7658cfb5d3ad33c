/*
 * A stand-in for the ad network, which this project does not include: it shows no ad. The
 * screens call it where a banner would go, and it hides the space kept for the banner.
 */
package com.solnorel.amalan.ibu.hamil.id;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdManager {

	private AdManager() {
	}

	static void showBanner(Activity activity, LinearLayout adLayout) {
		adLayout.setVisibility(View.GONE);
	}

	static void refresh() {
		// The stand-in's refresh: with no ad network there is no ad to reload.
	}
}
