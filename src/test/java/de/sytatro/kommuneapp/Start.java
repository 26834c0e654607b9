/*
 * Runs the splash and the main activity end to end so a person can look at the result. It idles
 * one second, takes the intent the splash started, launches it through AppHost and waits for the
 * first row. It then prints every tab and each visible row, draws the decor view into a bitmap and
 * writes it as a PNG. There are no assertions, so the run fails only when something throws. NATIVE
 * graphics mode is what lets the drawing produce real pixels.
 */
package de.sytatro.kommuneapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.sytatro.kommuneapp.activities.KommuneAppFragmentActivity;
import de.sytatro.kommuneapp.activities.SplashActivity;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its users do (mvn test -Dtest=Start): the splash, after one second the main
 * activity, then prints the tabs and the first tab's rows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		AppHost.device(true);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// If the splash has started nothing after one second, next is null and the println below
		// throws.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println("Splash started " + next.getComponent().getClassName());

		final KommuneAppFragmentActivity app = AppHost.launch(next).get();
		final ListView list = (ListView) app.findViewById(android.R.id.list);
		AppHost.waitFor(() -> AppHost.title(list, 0) != null);

		ActionBar bar = app.getSupportActionBar();
		for (int i = 0; i < bar.getTabCount(); i++) {
			System.out.println("Tab " + i + ": " + bar.getTabAt(i).getText()
					+ (bar.getSelectedNavigationIndex() == i ? " (selected)" : ""));
		}
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView title = (TextView) row.findViewById(R.id.item_title);
			TextView date = (TextView) row.findViewById(R.id.item_date);
			// A row without item_title prints as "(loading)". When a title is present, the code
			// assumes the date view is present too.
			System.out.println("Row " + i + ": " + (title != null ? title.getText() + " | " + date.getText() : "(loading)"));
		}

		View screen = app.getWindow().getDecorView();
		// Uses the decor view's laid-out size in full ARGB colour. The PNG format ignores the
		// quality value of 100.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/screen.png");
	}
}
