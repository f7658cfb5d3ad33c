/*
 * Reads colours from the app's theme: the style a theme attribute refers to, the active and
 * inactive text colours of such a style, and the colour of a theme attribute.
 */
package com.solnorel.amalan.ibu.hamil.id;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils {

	// 	The text colours of a style; inactiveColor is null when the style sets none
	static final class ThemeValues {
		final int primaryColor;
		final Integer inactiveColor;

		ThemeValues(int primaryColor, Integer inactiveColor) {
			this.primaryColor = primaryColor;
			this.inactiveColor = inactiveColor;
		}
	}

	private ThemeUtils() {
	}

	// 	The style the theme attribute refers to, 0 when it refers to none
	static int resolveThemeRef(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
			return value.data;
		}
		return 0;
	}

	static ThemeValues getThemeValues(Context context, int styleRes) {
		// obtainStyledAttributes needs the attributes in ascending id order, as they are here.
		TypedArray values = context.obtainStyledAttributes(styleRes, new int[] {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
		int primaryColor = values.getColor(0, Color.BLACK);
		Integer inactiveColor = values.hasValue(1) ? values.getColor(1, primaryColor) : null;
		values.recycle();
		return new ThemeValues(primaryColor, inactiveColor);
	}

	// 	The active colour: the style's android:textColorPrimary
	static int getPrimaryColor(ThemeValues values) {
		return values.primaryColor;
	}

	// 	The style's android:textColorSecondary, else the active colour at half its alpha
	static int getInactiveColor(ThemeValues values, int activeColor) {
		if (values.inactiveColor != null) {
			return values.inactiveColor;
		}
		return (activeColor & 0x00FFFFFF) | ((Color.alpha(activeColor) / 2) << 24);
	}

	// 	The colour a theme attribute holds, 0 when it holds none
	static int resolveColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}
}
