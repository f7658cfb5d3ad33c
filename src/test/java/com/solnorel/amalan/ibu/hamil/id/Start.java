package com.solnorel.amalan.ibu.hamil.id;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: launches the screen named by -Dscreen (Audio270113 or Audio270116) under
 * Robolectric as the launcher would, with Host playing the device's part, and prints what it shows.
 * Run it with: mvn -q test -Dtest=Start -Dscreen=Audio270116
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void launch() throws ClassNotFoundException {
		String name = System.getProperty("screen", "Audio270113");
		Class<? extends AppCompatActivity> screen = Class.forName(Start.class.getPackage().getName() + "." + name)
				.asSubclass(AppCompatActivity.class);
		AppCompatActivity activity = new Host().open(screen);

		System.out.println("== " + name + ": " + activity.getSupportActionBar().getTitle());
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		for (int i = 0; i < recycler.getChildCount(); i++) {
			View row = recycler.getChildAt(i);
			String marker = row.isActivated() ? "> " : "  ";
			System.out.println(marker + text(row, R.id.item_title) + " - " + text(row, R.id.item_description));
		}
		System.out.println("[" + text(activity.getWindow().getDecorView(), R.id.track_title) + "] "
				+ text(activity.getWindow().getDecorView(), R.id.time_current) + " / "
				+ text(activity.getWindow().getDecorView(), R.id.time_total)
				+ (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "  (play)" : "  (pause)"));
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
