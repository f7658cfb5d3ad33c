/*
 * The base of the track-list screens. onCreate lets the screen set its layout through the
 * setContentView() hook and sets up the window's action bar as the toolbar; once the screen has
 * built its views the toolbar colour is handed to it through onToolbarSwatchReady, and
 * onDelayedAdLoad runs after the screen is shown. Up navigation returns to the first parent named by
 * getParentClassNamesArray, or closes the screen.
 */
package com.solnorel.amalan.ibu.hamil.id;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public abstract class AndromoActivity extends AppCompatActivity {

	private static final String TAG = "ScreenView";

	/*
	 * 	Hooks of the screens
	 */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isToolbarEnabled();

	// 	True when the screen wants the status bar in its toolbar colour
	protected abstract boolean getHandleCustomWindowColor();

	// 	-1 for a colour means there is none
	protected abstract void onToolbarSwatchReady(int toolbarColor, int mainColor);

	protected abstract boolean isParentReachable();

	// 	A detail screen goes back to the screen that opened it instead of starting its parent
	protected abstract boolean isDetailActivity();

	public abstract String[] getParentClassNamesArray();

	public void onDelayedAdLoad() {
		// The base loads no ad; the screens place their own banner.
	}

	/*
	 * 	android.app.Activity override methods
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
				actionBar.show();
			} else {
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// 	The screen's views exist now, so it can take the toolbar colour
		if (isToolbarEnabled()) {
			int toolbarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
			if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().setStatusBarColor(toolbarColor);
			}
			onToolbarSwatchReady(toolbarColor, -1);
		}

		// 	Runs once the window is attached, that is after the screen is shown
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (! isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// No analytics service is built in, so the screen view goes to the log.
		Log.i(TAG, "Showing " + getActivityTypeForAnalytics() + " screen: " + getActivityTitleForAnalytics());
	}

	void setToolbarTitle(int titleRes) {
		// AppCompat passes the activity title on to the action bar.
		setTitle(titleRes);
	}

	/*
	 * 	Menus
	 */
	boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
		// The screen has inflated its menu; the base has no items of its own to add.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent parentIntent = isDetailActivity() ? null : findParentIntent();
			if (parentIntent != null) {
				parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(parentIntent);
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/*
	 * 	Navigation
	 */
	// 	An intent for the first parent name that is an activity of this app, null when none is
	private Intent findParentIntent() {
		for (String className : getParentClassNamesArray()) {
			Intent intent = new Intent().setClassName(this, className);
			if (intent.resolveActivity(getPackageManager()) != null) {
				return intent;
			}
		}
		return null;
	}

	static class NavigationChecker {

		// The screens ask only for the "material" style, where up goes to a parent screen.
		boolean isReachable(Activity activity, String navigationStyle) {
			return activity instanceof AndromoActivity
					&& ((AndromoActivity) activity).findParentIntent() != null;
		}
	}
}
