/*
 * The app's own icon and label, used when a screen has no track art or text of its own.
 */
package com.solnorel.amalan.ibu.hamil.id;

import android.content.Context;

final class AppStrings {

	private AppStrings() {
	}

	// 	The application's icon resource
	static int getDefaultArtRes(Context context) {
		return context.getApplicationInfo().icon;
	}

	// 	The application's label; artRes is the art shown with it, which the text does not need
	static String getDefaultLabel(Context context, int artRes) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
