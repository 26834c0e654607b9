/*
 * Drives the directory, imprint and defect-report tabs of the launched app under Robolectric, with
 * the local town server supplying the directory JSON. Each test starts from the fresh device and
 * activity of setUp; helpers select a tab, tap rows through AppHost.tap and wait until the list in
 * dynamic_fragment_main shows an expected row. Every subview tap replaces that fragment, so the
 * list field is refreshed inside each wait and never kept across taps. Web view targets are read
 * from the DetailsFragment tagged WEBVIEW_FRAGMENT, and started activities from the shadow
 * activity's queue.
 */
package de.sytatro.kommuneapp;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import de.sytatro.kommuneapp.activities.KommuneAppFragmentActivity;
import de.sytatro.kommuneapp.fragments.CellListFragment;
import de.sytatro.kommuneapp.fragments.DetailsFragment;
import de.sytatro.kommuneapp.model.Configline;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9 to 11: service directory, imprint, defect-report tab. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {
	private KommuneAppFragmentActivity app;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// Play services are installed so the launch does not stop on the missing-services dialog.
		AppHost.device(true);
		app = AppHost.launch(new Intent()).get();
	}

	private void selectTab(int position) throws Exception {
		// Changing the navigation item posts the fragment switch; idling the main looper applies
		// it before the test looks for views.
		app.getSupportActionBar().setSelectedNavigationItem(position);
		ShadowLooper.idleMainLooper();
	}

	/** Taps the row with the text and waits for the list that shows the expected row. */
	private void tapAndSee(String text, String expected) throws Exception {
		// The text doubles as the assertion message, naming the row that could not be found.
		assertTrue(text, AppHost.tap(list, text));
		// Reassigned on each poll because the tapped subview puts a new list fragment into the
		// container.
		AppHost.waitFor(() -> (list = AppHost.list(app, R.id.dynamic_fragment_main)) != null
				&& rowText(expected) != null);
	}

	private TextView rowText(String text) {
		return AppHost.cell(list, text);
	}

	private void openDirectory() throws Exception {
		// Tab index 3 is the directory.
		selectTab(3);
		AppHost.waitFor(() -> (list = AppHost.list(app, R.id.dynamic_fragment_main)) != null);
	}

	private String tapAndWebViewLink(String text) throws Exception {
		assertTrue(AppHost.tap(list, text));
		// A cell that opens content shows the DetailsFragment tagged WEBVIEW_FRAGMENT; its current
		// item's link is the address it loads.
		AppHost.waitFor(() -> AppHost.fragment(app, "WEBVIEW_FRAGMENT") != null);
		return ((DetailsFragment) AppHost.fragment(app, "WEBVIEW_FRAGMENT")).getCurrentItem().getLink();
	}

	@Test
	public void directoryShowsGroupsAndFollowsSubviews() throws Exception {
		openDirectory();
		assertTrue(rowText("Verwaltung") != null && rowText("Themenbereiche") != null);
		// Some cells have a label, so every cell gets the labeled row.
		assertTrue(((View) rowText("Themenbereiche").getParent()).findViewById(R.id.cell_label) != null);

		tapAndSee("Themenbereiche", "Bauen und Wohnen");
		// Two subview taps push two back stack entries, and the second list was fetched from the
		// server at its own path.
		tapAndSee("Lebenslagen", "Umzug");
		assertTrue(AppHost.server().requests.contains("GET /verzeichnis/lebenslagen/"));
		assertEquals(2, app.getSupportFragmentManager().getBackStackEntryCount());

		// Home pops one level, back to the first subview's list.
		shadowOf(app).clickMenuItem(android.R.id.home);
		AppHost.waitFor(() -> (list = AppHost.list(app, R.id.dynamic_fragment_main)) != null
				&& rowText("Bauen und Wohnen") != null);
		tapAndSee("Bauen und Wohnen", "Bauantrag stellen");
		// One back stack listener for each list still held, and the activity's own.
		java.lang.reflect.Field listeners = app.getSupportFragmentManager().getClass().getDeclaredField("mBackStackChangeListeners");
		// Reading the support FragmentManager's private listener list by reflection ties this
		// check to that field name; a listener left behind by a removed list would raise the
		// count.
		listeners.setAccessible(true);
		long lists = app.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof CellListFragment).count();
		assertEquals(lists + 1, ((java.util.List<?>) listeners.get(app.getSupportFragmentManager())).size());
		// A leaf cell's link is the absolute address built from the subview path of the list it
		// sits in.
		assertEquals("http://localhost:8765/verzeichnis/themenbereiche/bauen/bauantrag.html/",
				tapAndWebViewLink("Bauantrag stellen"));
	}

	@Test
	public void sitemapSubviewsResolveAgainstTheListsAddress() throws Exception {
		openDirectory();
		tapAndSee("Formulare", "Meldebescheinigung");
		// Sitemap cells come with an image, so their row has the image view.
		assertTrue(((View) rowText("Meldebescheinigung").getParent()).findViewById(R.id.cell_image) != null);
		tapAndSee("Meldebescheinigung", "Antrag online");
		// The sitemap cell loaded a JSON file below the list's path, and its relative link
		// resolves against that file's address, not the top list's.
		assertTrue(AppHost.server().requests.contains("GET /verzeichnis/formulare/melde/sitemap.json"));
		assertEquals("http://localhost:8765/pages/online.html", tapAndWebViewLink("Antrag online"));
	}

	@Test
	public void actionsAndInAppContentOpenTheWebView() throws Exception {
		openDirectory();
		// An action cell opens the web view directly; after going home, the in-app content cell's
		// link gets a viewportWidth query parameter.
		assertEquals("http://localhost:8765/pages/online.html", tapAndWebViewLink("Online-Dienste"));
		shadowOf(app).clickMenuItem(android.R.id.home);
		AppHost.waitFor(() -> (list = AppHost.list(app, R.id.dynamic_fragment_main)) != null);
		assertTrue(tapAndWebViewLink("Veranstaltungskalender")
				.startsWith("http://localhost:8765/inappcontent/kalender/?viewportWidth="));
	}

	@Test
	public void contactCellsStartTheirApps() throws Exception {
		openDirectory();
		AppHost.tap(list, "02445 890");
		// A phone number opens the dialer with a tel: URI, without placing a call.
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:02445 890", dial.getDataString());

		AppHost.tap(list, "info@schleiden.de");
		// A mail address goes through a chooser whose wrapped intent carries the address as the
		// first EXTRA_EMAIL entry.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("info@schleiden.de", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		AppHost.tap(list, "https://www.schleiden.de");
		// A web address becomes the view intent's data unchanged.
		assertEquals("https://www.schleiden.de", shadowOf(app).getNextStartedActivity().getDataString());

		AppHost.tap(list, "Blankenheimer Straße 2, 53937 Schleiden");
		// A postal address becomes a map search query, form-encoded as UTF-8 with spaces as + and
		// the comma as %2C.
		assertEquals("http://maps.google.de/maps?q=Blankenheimer+Stra%C3%9Fe+2%2C+53937+Schleiden",
				shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void searchLoadsTheMatchesAndAnEmptyWordTheDirectory() throws Exception {
		openDirectory();
		TextView search = (TextView) app.findViewById(R.id.search_input);
		search.setText("Bauantrag");
		// Enter in the search field runs the search for the typed word, fetched from a search path
		// that contains the word.
		AppHost.enter(search);
		AppHost.waitFor(() -> (list = AppHost.list(app, R.id.dynamic_fragment_main)) != null
				&& rowText("Bauantrag stellen") != null);
		assertTrue(AppHost.server().requests.contains("GET /verzeichnis/suche/Bauantrag/"));

		// An empty word reloads the top directory instead of searching.
		search.setText("");
		AppHost.enter(search);
		AppHost.waitFor(() -> (list = AppHost.list(app, R.id.dynamic_fragment_main)) != null
				&& rowText("Themenbereiche") != null);
	}

	@Test
	public void imprintShowsTheAssetAndTheVersion() throws Exception {
		// Tab index 5 is the imprint: it loads the bundled asset and shows the version name and
		// build.
		selectTab(5);
		WebView web = (WebView) app.findViewById(R.id.fragment_imprint_text);
		assertEquals("file:///android_asset/imprint.html", shadowOf(web).getLastLoadedUrl());
		assertEquals("1.1 build 32",
				((TextView) app.findViewById(R.id.fragment_imprint_version)).getText().toString());

		WebViewClient client = shadowOf(web).getWebViewClient();
		// A mailto link is taken out of the web view and started as an activity with the same URI.
		assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:info@schleiden.de")));
		assertEquals("mailto:info@schleiden.de", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void imprintFromAUrlFallsBackToTheAssetOnError() throws Exception {
		// Builds the imprint fragment from a config line whose options give a URL and inApp;
		// commitNow attaches it at once, so its view exists on the next line.
		Fragment imprint = Configline.fromLine("ImprintFragment|imprint|tab_imprint|ic_tab_imprint|"
				+ "url=http://localhost:8765/pages/impressum.html;inApp=true").getFragment(app);
		app.getSupportFragmentManager().beginTransaction().replace(R.id.replace_me, imprint).commitNow();
		WebView web = (WebView) imprint.getView().findViewById(R.id.fragment_imprint_text);
		assertEquals("http://localhost:8765/pages/impressum.html", shadowOf(web).getLastLoadedUrl());

		WebViewClient client = shadowOf(web).getWebViewClient();
		// An http link stays inside the web view, so the client does not override it.
		assertFalse(client.shouldOverrideUrlLoading(web, request("http://localhost:8765/pages/online.html")));
		// A load error shows the Fehler dialog and loads the bundled asset in place of the page.
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "Seite nicht gefunden",
				"http://localhost:8765/pages/impressum.html");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Fehler", shadowOf(dialog).getTitle());
		assertEquals("file:///android_asset/imprint.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void defectReportWithoutTheAppOffersCameraAndStore() throws Exception {
		// With activity checking on, starting an intent that no activity resolves throws, as on a
		// device without the app.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		selectTab(4);
		// Without the defect app installed, the start section is hidden and the camera section is
		// offered.
		assertFalse(app.findViewById(R.id.start_mm_layout).isShown());
		assertTrue(app.findViewById(R.id.take_photo_layout).isShown());

		// The store intent resolves nowhere, so the app reports the failure in a dialog.
		app.findViewById(R.id.install_mm).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(R.string.app_store_fail), shadowOf(dialog).getMessage());

		// The first tap happens while nothing resolves; only after checking is turned off is the
		// camera intent recorded.
		app.findViewById(R.id.take_photo).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		app.findViewById(R.id.take_photo).performClick();
		assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void defectReportStartsTheInstalledApp() throws Exception {
		ComponentName mmApp = new ComponentName("de.sytatro.mmapp", "de.sytatro.mmapp.Start");
		// Registering a launcher activity for the package lets the package manager find the app,
		// so the start section shows and the install section hides.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(mmApp);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(mmApp, launcher);
		selectTab(4);
		assertTrue(app.findViewById(R.id.start_mm_layout).isShown());
		assertFalse(app.findViewById(R.id.install_mm_layout).isShown());
		app.findViewById(R.id.start_mm_app).performClick();
		// The button starts exactly that launcher component.
		assertEquals(mmApp, shadowOf(app).getNextStartedActivity().getComponent());
	}

	/**
	 * Minimal request for the URL, marked as a main-frame GET with a gesture and no redirect, for
	 * the form of shouldOverrideUrlLoading that takes a request.
	 */
	private static WebResourceRequest request(final String url) {
		return new WebResourceRequest() {
			public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return null; }
		};
	}
}
