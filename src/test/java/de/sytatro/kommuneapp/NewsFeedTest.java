/*
 * Drives the main activity under Robolectric against the local server reached through AppHost. It
 * checks the splash delay, the tabs built from configuration, the paged news list, the details and
 * web views an item opens, the seen state kept in the database, and the search field. Most tests
 * begin with openApp, which launches the activity and stores it and its list in the app and list
 * fields. The helpers bold, open, webView and seen then read rows from that list, open a row,
 * reach a fragment's web view or read the seen table. After navigating back from a fragment, tests
 * look up list again rather than reusing the earlier reference.
 */
package de.sytatro.kommuneapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.sytatro.kommuneapp.activities.KommuneAppFragmentActivity;
import de.sytatro.kommuneapp.activities.SplashActivity;
import de.sytatro.kommuneapp.fragments.DetailsFragment;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 6 and 8: splash, tabs, news feed, details, mark as read, search, open in browser. */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedTest {
	/**
	 * The activity under test, set by openApp or directly by a test before any helper reads it.
	 */
	private KommuneAppFragmentActivity app;
	/**
	 * The activity's android.R.id.list view. bold and open index it with getChildAt, so their
	 * positions count visible child rows, not adapter positions.
	 */
	private ListView list;

	/**
	 * Calls AppHost.device(true) before launching, then waits until row 0 has a title so callers
	 * start from a filled first page. markAsRead calls it a second time to get a fresh activity
	 * over the same database.
	 */
	private void openApp() throws Exception {
		AppHost.device(true);
		app = AppHost.launch(new Intent()).get();
		list = (ListView) app.findViewById(android.R.id.list);
		AppHost.waitFor(() -> AppHost.title(list, 0) != null);
	}

	/**
	 * Compares the style with equality, so the row counts as bold only for exactly Typeface.BOLD.
	 * A null typeface counts as plain, and so does BOLD_ITALIC.
	 */
	private boolean bold(int position) {
		TextView title = (TextView) list.getChildAt(position).findViewById(R.id.item_title);
		return title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD;
	}

	/**
	 * Passes the child view, and position as both position and id, to performItemClick. It then
	 * waits for a fragment with the given tag and returns it. These tests use DETAIL_FRAGMENT for
	 * rows with a summary and WEBVIEW_FRAGMENT for the others.
	 */
	private Fragment open(int position, String tag) throws Exception {
		list.performItemClick(list.getChildAt(position), position, position);
		AppHost.waitFor(() -> AppHost.fragment(app, tag) != null);
		return AppHost.fragment(app, tag);
	}

	@Test
	public void splashStartsTheAppAfterOneSecond() throws Exception {
		AppHost.device(true);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(splash.findViewById(R.id.splash_logo).isShown());
		// Idles 900 ms and then 100 ms more. Nothing may start at 900 ms, and the main activity
		// must have started by 1000 ms, which pins the delay between those two bounds.
		ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(splash).getNextStartedActivity());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(KommuneAppFragmentActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// Left within the second: nothing starts.
		Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy();
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void tabsComeFromTheConfiguration() throws Exception {
		openApp();
		ActionBar bar = app.getSupportActionBar();
		// Six labels in tab order. Each tab must also carry an icon, and tab 0 must start
		// selected.
		String[] labels = {"Aktuelles", "Termine", "Suche", "Bürgerservice", "Mängelmelder", "Impressum"};
		assertEquals(labels.length, bar.getTabCount());
		for (int i = 0; i < labels.length; i++) {
			assertEquals(labels[i], bar.getTabAt(i).getText());
			assertTrue(bar.getTabAt(i).getIcon() != null);
		}
		assertEquals(0, bar.getSelectedNavigationIndex());
	}

	/**
	 * Robolectric shadow that makes Util.getPlainTextFromAssets return only the line "# no tab"
	 * and a blank line, so the loaded configuration yields no tabs.
	 */
	@Implements(Util.class)
	public static class NoTabs {
		@Implementation
		public static String getPlainTextFromAssets(Activity activity, String name) {
			return "# no tab\n\n";
		}
	}

	/**
	 * instrumentedPackages lets the NoTabs shadow replace a static method of the app's own Util
	 * class.
	 */
	@Test
	@Config(shadows = NoTabs.class, instrumentedPackages = "de.sytatro.kommuneapp")
	public void configurationWithoutTabsOffersQuit() throws Exception {
		app = AppHost.launch(new Intent()).get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Error loading configuration", shadowOf(dialog).getTitle());
		assertEquals("Quit", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// Pressing Quit and idling the main looper must leave the activity finishing.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(app.isFinishing());
	}

	@Test
	public void feedShowsPagesOfItems() throws Exception {
		openApp();
		TextView title = (TextView) list.getChildAt(0).findViewById(R.id.item_title);
		assertEquals("Stadtfest am Wochenende", title.getText().toString());
		assertTrue(bold(0));
		assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.item_date)).getText().toString()
				.startsWith("veröffentlicht: "));
		// The first page asks for offset 0 and limit 10. The row image is requested with
		// resize=120x120 followed by a percent-encoded caret.
		assertTrue(AppHost.server().requests.contains("GET /feeds/news?offset=0&limit=10"));
		AppHost.waitFor(() -> AppHost.server().requests.contains("GET /images/rathaus.png?resize=120x120%5E"));

		// Scrolls by one list height on each check until position 11 is the last visible row. That
		// is two rows past the first page of ten, so it needs a second page, which must be
		// requested with offset 10 and the same limit.
		AppHost.waitFor(() -> {
			list.scrollListBy(list.getHeight());
			return list.getLastVisiblePosition() == 11;
		});
		AppHost.waitFor(() -> "Neue Buslinie ins Umland".equals(AppHost.title(list, 11)));
		assertTrue(AppHost.server().requests.contains("GET /feeds/news?offset=10&limit=10"));
	}

	@Test
	public void serverDownShowsRetryWhichLoads() throws Exception {
		AppHost.device(true);
		AppHost.serverDown();
		app = AppHost.launch(new Intent()).get();
		View retry = app.findViewById(R.id.loading_error_retry);
		AppHost.waitFor(retry::isShown);
		// The return value is discarded. This call is what the test relies on to have the server
		// answering again before retry is pressed.
		AppHost.server();
		app.findViewById(R.id.loading_error_retry_button).performClick();
		list = (ListView) app.findViewById(android.R.id.list);
		AppHost.waitFor(() -> AppHost.title(list, 0) != null);
		// Once the retried load has filled row 0, the error view must be hidden.
		assertFalse(retry.isShown());

		// A pull to refresh that fails stops its spinner beside the retry view.
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) app.findViewById(R.id.swipe_container);
		AppHost.serverDown();
		swipe.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) app.getSupportFragmentManager().findFragmentByTag("LIST_FRAGMENT")).onRefresh();
		AppHost.waitFor(retry::isShown);
		assertFalse(swipe.isRefreshing());
		AppHost.server();
	}

	@Test
	public void itemWithSummaryShowsItsHtmlAndIsSeen() throws Exception {
		openApp();
		// Row 1 has a summary, so the details fragment builds the HTML locally. The page holds the
		// HTML-escaped title in an h1, the text, a last-changed line and a link to the stylesheet
		// asset.
		DetailsFragment details = (DetailsFragment) open(1, "DETAIL_FRAGMENT");
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView(details)).getLastLoadDataWithBaseURL();
		assertTrue(page.data.contains("<h1>Rathaus &amp; Bürgerbüro: neue Öffnungszeiten</h1>"));
		assertTrue(page.data.contains("donnerstags bis 18 Uhr") && page.data.contains("Zuletzt geändert: "));
		assertTrue(page.data.contains("file:///android_asset/style.css"));
		// The item is stored as seen as soon as it opens, before going back.
		assertTrue(seen().contains("n2"));

		shadowOf(app).clickMenuItem(R.id.open_in_browser);
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://localhost:8765/pages/stadtfest.html", browser.getDataString());

		// Home removes the detail fragment. The list view is then looked up again, and row 1 must
		// have lost its bold title.
		shadowOf(app).clickMenuItem(android.R.id.home);
		AppHost.waitFor(() -> AppHost.fragment(app, "DETAIL_FRAGMENT") == null);
		list = (ListView) app.findViewById(android.R.id.list);
		AppHost.waitFor(() -> list.isShown() && AppHost.title(list, 0) != null);
		assertFalse(bold(1));
	}

	@Test
	public void itemWithoutSummaryLoadsItsPageWithTheStylesheet() throws Exception {
		openApp();
		// Row 3 has no summary, so the fragment fetches the page and loads it as data. It uses the
		// page URL as base and adds an inline style block.
		WebView web = webView(open(3, "WEBVIEW_FRAGMENT"));
		AppHost.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
		assertEquals("http://localhost:8765/pages/umleitung.html", page.baseUrl);
		assertTrue(page.data.contains("<style type=\"text/css\">body { font-family: sans-serif;"));
		assertTrue(page.data.contains("Die Hauptstraße ist bis März gesperrt"));
	}

	@Test
	public void documentsGoThroughTheDocsViewer() throws Exception {
		openApp();
		// Row 6 links a document. The web view loads the viewer address with embedded=true and the
		// document URL percent-encoded as the url parameter.
		WebView web = webView(open(6, "WEBVIEW_FRAGMENT"));
		AppHost.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		assertEquals("https://docs.google.com/gview?embedded=true&url=http%3A%2F%2Flocalhost%3A8765%2Fdocs%2Fhaushalt.pdf",
				shadowOf(web).getLastLoadedUrl());

		// A pdf item without a viewer app: the docs viewer, asked here through the local server.
		shadowOf(app).clickMenuItem(android.R.id.home);
		// The JVM http proxy is pointed at the local server, so the request meant for the viewer
		// host lands in its request log. The finally block clears both properties so later tests
		// connect directly.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "8765");
		try {
			AppHost.waitFor(() -> AppHost.fragment(app, "WEBVIEW_FRAGMENT") == null
					&& (list = (ListView) app.findViewById(android.R.id.list)) != null && list.isShown());
			// Here the item's own link is rewritten to the viewer address with the pdf URL left
			// unencoded, and the app probes it with HEAD rather than GET.
			DetailsFragment viewer = (DetailsFragment) open(2, "WEBVIEW_FRAGMENT");
			assertEquals("http://docs.google.com/viewer?url=http://localhost:8765/docs/haushalt.pdf",
					viewer.getCurrentItem().getLink());
			AppHost.waitFor(() -> AppHost.server().requests.contains(
					"HEAD /viewer?url=http://localhost:8765/docs/haushalt.pdf"));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void markAsReadKeepsTitlesPlainAfterARestart() throws Exception {
		openApp();
		// Mark as read must clear bold on rows 0 and 2 and store both n1 and n10.
		shadowOf(app).clickMenuItem(R.id.mark_as_read);
		AppHost.waitFor(() -> !bold(0) && !bold(2));
		assertTrue(seen().contains("n1") && seen().contains("n10"));

		// A new launch reads the seen ids back from the database, so row 0 stays plain.
		openApp();
		assertFalse(bold(0));
	}

	@Test
	public void seenIdsSurviveTheUpgradeToVersion2() throws Exception {
		// Builds a version 1 database by hand, holding only a seen table with one id. seen() then
		// opens it through DatabaseOpenHelper, whose upgrade to version 2 must keep that row.
		android.database.sqlite.SQLiteDatabase v1 = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(
				org.robolectric.RuntimeEnvironment.getApplication().getDatabasePath("KommuneApp"), null);
		v1.execSQL("CREATE TABLE seen (item_id TEXT)");
		v1.execSQL("INSERT INTO seen VALUES ('old1')");
		v1.setVersion(1);
		v1.close();
		assertTrue(seen().contains("old1"));
	}

	@Test
	public void searchLoadsTheMatchingItemsAndAbortGoesBack() throws Exception {
		openApp();
		EditText search = (EditText) app.findViewById(R.id.search_input);
		// The trailing space is absent from the request below, so the term is trimmed before it is
		// sent.
		search.setText("Stadtfest ");
		AppHost.enter(search);
		AppHost.waitFor(() -> list.getCount() == 2 && "Stadtfest: Straßensperrungen".equals(AppHost.title(list, 1)));
		assertTrue(AppHost.server().requests.contains("GET /feeds/news?searchTerm=Stadtfest&offset=0&limit=10"));

		search.setText("Zeppelin");
		AppHost.enter(search);
		// A term with no matches shows the empty_list view.
		AppHost.waitFor(() -> app.findViewById(R.id.empty_list).isShown());

		app.findViewById(R.id.search_abort).performClick();
		// Abort must bring back the full feed of 12 rows and clear the input.
		AppHost.waitFor(() -> list.getCount() == 12 && AppHost.title(list, 0) != null);
		assertEquals("", search.getText().toString());

		// Aborted while the search loads, with its answer coming last: the feed stays whole.
		java.util.List<Runnable> tasks = new java.util.ArrayList<Runnable>();
		// AsyncTask work is queued in tasks instead of running. The loop takes tasks from the end,
		// so the feed reload queued by abort runs before the earlier search. The main looper is
		// idled after each task, and tasks queued during a run are picked up by the same loop.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		search.setText("Stadtfest");
		AppHost.enter(search);
		app.findViewById(R.id.search_abort).performClick();
		while (!tasks.isEmpty()) {
			tasks.remove(tasks.size() - 1).run();
			ShadowLooper.idleMainLooper();
		}
		// The late search answer must be dropped: 12 rows remain, and row 1 is still the feed's
		// second item.
		assertEquals(12, list.getCount());
		assertEquals("Rathaus & Bürgerbüro: neue Öffnungszeiten", AppHost.title(list, 1));
	}

	/**
	 * The fragment's view must already exist, or getView returns null here.
	 */
	private static WebView webView(Fragment details) {
		return (WebView) details.getView().findViewById(R.id.web_view);
	}

	/**
	 * Reads every item_id through a new DatabaseOpenHelper on the application context, so any
	 * pending upgrade runs first. Duplicate ids collapse in the set.
	 */
	private java.util.Set<String> seen() {
		java.util.Set<String> ids = new java.util.HashSet<String>();
		Cursor cursor = new DatabaseOpenHelper(org.robolectric.RuntimeEnvironment.getApplication())
				.getReadableDatabase().rawQuery("select item_id from seen", null);
		while (cursor.moveToNext()) {
			ids.add(cursor.getString(0));
		}
		cursor.close();
		return ids;
	}
}
