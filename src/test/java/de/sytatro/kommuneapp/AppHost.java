package de.sytatro.kommuneapp;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.sytatro.kommuneapp.activities.KommuneAppFragmentActivity;
import de.sytatro.kommuneapp.stubs.CalendarProvider;
import de.sytatro.kommuneapp.stubs.TownServer;
import de.sytatro.kommuneapp.util.ConstantsAndCache;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, shared by the start and the tests: the stand-in server with stubs/data, a
 * device with Play services and a calendar, the app's activity, and waiting for its background work.
 */
public final class AppHost {
	private static TownServer server;

	public static synchronized TownServer server() throws Exception {
		if (server == null) {
			server = new TownServer(new File("stubs/data"), TownServer.PORT);
		}
		return server;
	}

	/** Stops the server; the next call of server() starts it again. */
	public static synchronized void serverDown() {
		server.stop();
		server = null;
	}

	/** A device as the app expects it: Play services installed and a calendar provider. */
	public static void device(boolean playServices) throws Exception {
		server();
		ConstantsAndCache.applicationStart = true;
		if (playServices) {
			PackageInfo gms = new PackageInfo();
			gms.packageName = "com.google.android.gms";
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
		}
		Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
	}

	public static ActivityController<KommuneAppFragmentActivity> launch(Intent intent) throws Exception {
		// Users tap and scroll: the screen is in touch mode, as on a phone.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		ActivityController<KommuneAppFragmentActivity> controller =
				Robolectric.buildActivity(KommuneAppFragmentActivity.class, intent).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/** The list that the fragment in the container shows, once it has rows. */
	public static ListView list(KommuneAppFragmentActivity app, int container) {
		android.support.v4.app.Fragment fragment = app.getSupportFragmentManager().findFragmentById(container);
		if (!(fragment instanceof android.support.v4.app.ListFragment) || !fragment.isVisible()) {
			return null;
		}
		ListView list = ((android.support.v4.app.ListFragment) fragment).getListView();
		return list.isShown() && list.getChildCount() > 0 ? list : null;
	}

	/** The title view of the shown directory row with the text, or null. */
	public static TextView cell(ListView list, String text) {
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.cell_title);
			if (text.equals(title.getText().toString())) {
				return title;
			}
		}
		return null;
	}

	/** Scrolls to the row whose title is the text and taps it, as a user does; false when none has it. */
	public static boolean tap(ListView list, String text) {
		while (list.canScrollList(-1)) {
			list.scrollListBy(-list.getHeight());
		}
		do {
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				TextView title = (TextView) row.findViewById(R.id.cell_title);
				if (title == null) {
					title = (TextView) row.findViewById(R.id.item_title);
				}
				if (title != null && text.equals(title.getText().toString()) && row.getBottom() <= list.getHeight()) {
					int position = list.getFirstVisiblePosition() + i;
					list.performItemClick(row, position, list.getAdapter().getItemId(position));
					return true;
				}
			}
			list.scrollListBy(list.getHeight() / 2);
		} while (list.canScrollList(1) || list.getLastVisiblePosition() < list.getCount() - 1
				|| list.getChildAt(list.getChildCount() - 1).getBottom() > list.getHeight() - 1);
		return false;
	}

	/** Presses Enter in a search field, as on a keyboard. */
	public static void enter(TextView field) {
		field.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
		field.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER));
	}

	/** The title of the list's row at position, or null while it is not shown or still loading. */
	public static String title(ListView list, int position) {
		View row = list == null ? null : list.getChildAt(position - list.getFirstVisiblePosition());
		TextView title = row == null ? null : (TextView) row.findViewById(R.id.item_title);
		return title == null ? null : title.getText().toString();
	}

	public static android.support.v4.app.Fragment fragment(KommuneAppFragmentActivity app, String tag) {
		android.support.v4.app.Fragment fragment = app.getSupportFragmentManager().findFragmentByTag(tag);
		return fragment != null && fragment.isVisible() ? fragment : null;
	}

	/** Runs the main looper until the condition holds, failing after five seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + condition);
			}
			Thread.sleep(20);
		}
	}
}
