/*
 * Checks under Robolectric the rules the screens depend on: configuration lines, items read from
 * JSON, date parsing, calendar lookup, the cell and item row adapters, URL resolving across an
 * http to https redirect, and the web view client's link handling. Most tests build their inputs
 * inline and call the app's static factories directly. The screen tests launch the main activity
 * through AppHost, and the image and page tests use the handler from AppHost.server().
 * recycleBeforeTheImageArrives is shared by both adapter tests, so item rows and cell rows are
 * held to the same recycle rule.
 */
package de.sytatro.kommuneapp;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;

import de.sytatro.kommuneapp.activities.KommuneAppFragmentActivity;
import de.sytatro.kommuneapp.adapter.ItemAdapter;
import de.sytatro.kommuneapp.adapter.WrapperAdapter;
import de.sytatro.kommuneapp.fragments.CellListFragment;
import de.sytatro.kommuneapp.fragments.DetailsFragment;
import de.sytatro.kommuneapp.fragments.ItemListFragment;
import de.sytatro.kommuneapp.model.Configline;
import de.sytatro.kommuneapp.model.Item;
import de.sytatro.kommuneapp.model.Wrapper;
import de.sytatro.kommuneapp.task.DeferredLoadURLTask;
import de.sytatro.kommuneapp.task.DeferredResolveURLTask;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.jdeferred.Promise;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the jobs rest on, where a fault would hide. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void configLinesKeepUrlsWholeAndReadTheirExtras() {
		// Fields are separated by '|', and the last field holds ';'-separated key=value extras.
		// The url value contains a second '=' and its own '?', and both must survive the split.
		Configline line = Configline.fromLine("ItemFragmentHolder|news|tab_news|ic_tab_news|url=http://h/f?a=1;withSearch=true");
		assertEquals("ItemFragmentHolder", line.className);
		assertEquals("tab_news", line.labelResource);
		assertEquals("http://h/f?a=1", line.intentExtras.getString("url"));
		assertEquals("true", line.intentExtras.getString("withSearch"));
		// A line with only four fields still gives a bundle, and it is empty.
		assertTrue(Configline.fromLine("ImprintFragment|i|tab_imprint|ic_tab_imprint").intentExtras.isEmpty());
	}

	@Test
	public void itemsFromJsonReadEventsOnlyInEventFeeds() throws Exception {
		// The JSON uses single-quoted strings and unquoted keys, which org.json's lenient parser
		// accepts.
		JSONObject json = new JSONObject("{baseUrl: 'http://h/', items: [{id: 'a', date: '2026-12-01T10:00:00Z',"
				+ " title: 'T', link: 'x.html', location: {street: 'S 1', zip: '1', city: 'C'},"
				+ " event: {allDay: true, dtstart: '2027-01-06T15:30:00.000+0100', dtend: '2027-01-07T00:00:00.000+0100'}}]}");
		Item item = ItemAdapter.createItemsFromJson(json, true).get(0);
		assertEquals("http://h/x.html", item.getFullUrl());
		assertEquals("C", item.getAddress().getOrt());
		// For an all-day event the time is dropped. A start of 2027-01-06T15:30+0100 becomes
		// midnight UTC of the 6th, and the end becomes midnight UTC of the 7th.
		assertEquals(Util.jsonToDate("2027-01-06T00:00:00.000+0000"), item.getEventInfo().getStartDate());
		assertEquals(Util.jsonToDate("2027-01-07T00:00:00.000+0000"), item.getEventInfo().getEndDate());
		assertTrue(item.getEventInfo().isAllDay());
		// With the event flag false, the same JSON gives an item without event info.
		assertFalse(ItemAdapter.createItemsFromJson(json, false).get(0).hasEventInfo());

		json.remove("baseUrl");
		// Without baseUrl the whole result is empty, not a list of items with unresolved links.
		assertTrue(ItemAdapter.createItemsFromJson(json, true).isEmpty());
		// Milliseconds, Z and numeric offsets are all accepted: 10:00Z equals 11:00+0100. Text
		// that does not parse gives null.
		assertEquals(Util.jsonToDate("2026-12-01T11:00:00+0100"), Util.jsonToDate("2026-12-01T10:00:00.000Z"));
		assertNull(Util.jsonToDate("1. Dezember"));
	}

	@Test
	public void calendarEventNeedsExactlyOneMatch() throws Exception {
		AppHost.device(true);
		KommuneAppFragmentActivity app = AppHost.launch(new Intent()).get();
		Item item = ItemAdapter.createItemsFromJson(new JSONObject("{baseUrl: 'http://h/', items: [{id: 'e', date: '',"
				+ " title: 'E', link: 'http://h/e', event: {dtstart: '2027-01-14T18:00:00Z', dtend: '2027-01-14T19:00:00Z'}}]}"), true).get(0);
		// With no calendar row carrying the item's link as description and its start time, the
		// lookup gives -1.
		assertEquals(-1, Util.getCalendarEventId(app, item));
		ContentValues event = new ContentValues();
		event.put(CalendarContract.Events.DESCRIPTION, "http://h/e");
		event.put(CalendarContract.Events.DTSTART, item.getEventInfo().getStartDate().getTime());
		app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
		assertTrue(Util.getCalendarEventId(app, item) > 0);
		assertFalse(item.isDateDifferentFromEvent());
		// After the same event is inserted a second time there are two matches, and the lookup
		// again gives -1. Only a single match yields an id.
		app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
		assertEquals(-1, Util.getCalendarEventId(app, item));
	}

	@Test
	public void wrapperRowsTakeTheImageLayoutFirstAndIconsByKind() throws Exception {
		// One group with four cells: a subview, an action, a cell labelled Telefon and an image
		// cell. This gives five rows: row 0 is the header, which has no cell_image, and rows 1 to
		// 4 are the cells in order.
		Wrapper wrapper = Wrapper.createWrapperFromJsonString("{groups: [{header: 'G', cells: [{text: 'a', subview: 'b/'},"
				+ " {text: 'c', action: 'http://h/'}, {text: 'd', label: 'Telefon'}, {text: 'e', image: 'http://localhost:8765/images/rathaus.png?recycled'}]}]}",
				"http://h/");
		LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
		WrapperAdapter adapter = new WrapperAdapter(inflater, wrapper, RuntimeEnvironment.getApplication().getResources(),
				new CellListFragment());
		assertEquals(5, adapter.getCount());
		assertNull(adapter.getView(0, null, null).findViewById(R.id.cell_image));
		View subview = adapter.getView(1, null, null);
		assertTrue(subview.findViewById(R.id.cell_image) != null);
		// The subview row's action image is 16 wide, and the action row's is 36. The Telefon row
		// gets the call icon.
		assertEquals(16, subview.findViewById(R.id.cell_action_image).getLayoutParams().width);
		assertEquals(36, adapter.getView(2, null, null).findViewById(R.id.cell_action_image).getLayoutParams().width);
		assertEquals(android.R.drawable.ic_menu_call, shadowOf(
				adapter.getView(3, null, null).findViewById(R.id.cell_action_image).getBackground()).getCreatedFromResId());
		// Text that is not JSON, such as an HTML page, gives a wrapper with no groups instead of
		// failing.
		assertTrue(Wrapper.createWrapperFromJsonString("<html><body>Umzug</body></html>", "http://h/").getGroups().isEmpty());

		// Row 4 has an image and row 2 has none, and cell images are loaded at size 100.
		recycleBeforeTheImageArrives(adapter, 4, 2, "http://localhost:8765/images/rathaus.png?recycled", 100, R.id.cell_image);
	}

	/** A row recycled before its image arrives keeps the icon of the row it shows now. */
	private static void recycleBeforeTheImageArrives(android.widget.Adapter adapter, int withImage, int without, String image,
			int size, int imageView) throws Exception {
		// Makes sure the local server answers before the row starts its download.
		AppHost.server();
		// A fresh view for the image row starts its download. The same view is then reused as
		// convertView for a row without an image.
		View row = adapter.getView(withImage, null, null);
		adapter.getView(without, row, null);
		// A second download of the same URL serves as a point by which the row's own download has
		// had time to arrive. After it, the reused view must still show R.drawable.icon.
		Promise<?, ?, ?> download = Util.promiseToLoadBitmapFromUrl(image, size, -1, Util.Operation.Crop);
		AppHost.waitFor(download::isResolved);
		assertEquals(R.drawable.icon, shadowOf(((ImageView) row.findViewById(imageView)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void itemRowRecycledBeforeItsImageArrivesKeepsItsOwn() throws Exception {
		ItemAdapter adapter = new ItemAdapter("http://h/", new java.util.HashSet<String>(), true, false,
				RuntimeEnvironment.getApplication().getResources(), new ItemListFragment());
		adapter.setInflater(LayoutInflater.from(RuntimeEnvironment.getApplication()));
		String image = "http://localhost:8765/images/rathaus.png?item";
		List<Item> items = ItemAdapter.createItemsFromJson(new JSONObject("{baseUrl: 'http://h/', items: [{id: 'a', date: '',"
				+ " title: 'A', link: 'a.html', image: '" + image + "'}, {id: 'b', date: '', title: 'B', link: 'b.html'}]}"), false);
		// Item A carries an image and item B none, and item thumbnails load at size 120.
		adapter.putItem(0, items.get(0));
		adapter.putItem(1, items.get(1));
		recycleBeforeTheImageArrives(adapter, 0, 1, image, 120, R.id.item_image);
	}

	@Test
	@ConscryptMode(ConscryptMode.Mode.OFF)
	public void resolvingAndLoadingFollowARedirectFromHttpToHttps() throws Exception {
		// The town's server on https as well: localhost with a certificate made here, trusted by this test.
		File store = new File("target/localhost.p12");
		char[] password = "kommune".toCharArray();
		// The PKCS12 store is made once with the JDK's keytool under target and reused on later
		// runs. The same store serves as both key store and trust store.
		if (!store.isFile()) {
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
					"-storetype", "PKCS12", "-storepass", "kommune", "-alias", "localhost", "-keyalg", "RSA",
					"-dname", "CN=localhost", "-ext", "SAN=dns:localhost").inheritIO().start().waitFor();
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keys.load(in, password);
		}
		// With Conscrypt off, the SunJSSE provider is named explicitly so that the key manager,
		// the trust manager and the TLS context all come from the JDK.
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), "SunJSSE");
		keyManagers.init(keys, password);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm(), "SunJSSE");
		trustManagers.init(keys);
		SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
		tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		// An HTTPS server on port 8766 delegates to the same handler as the plain server. The page
		// on 8765 redirects to the https address there.
		HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", 8766), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", AppHost.server());
		https.start();
		SSLSocketFactory sockets = HttpsURLConnection.getDefaultSSLSocketFactory();
		// The default socket factory is swapped so HttpsURLConnection trusts this certificate. The
		// finally block restores it and stops the server so that later tests are unaffected.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		try {
			String[] resolved = new String[1];
			// Resolving must follow the redirect and report the final https URL. Loading must
			// follow it too and return the target page's body.
			DeferredResolveURLTask.promiseToResolveURL("http://localhost:8765/pages/sicher.html").done(url -> resolved[0] = url);
			AppHost.waitFor(() -> resolved[0] != null);
			assertEquals("https://localhost:8766/pages/hinweis.html", resolved[0]);
			String[] page = new String[1];
			DeferredLoadURLTask.promiseToLoadURL("http://localhost:8765/pages/sicher.html")
					.then(DeferredLoadURLTask::promiseToLoadStringFromResponse).done(html -> page[0] = html);
			AppHost.waitFor(() -> page[0] != null);
			assertTrue(page[0].contains("Der Wertstoffhof"));
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(sockets);
			https.stop(0);
		}
	}

	@Test
	public void webViewClientWrapsBareHtmlOpensAppsAndAsksBeforeExternalLinks() throws Exception {
		AppHost.device(true);
		KommuneAppFragmentActivity app = AppHost.launch(new Intent()).get();
		ListView list = (ListView) app.findViewById(android.R.id.list);
		AppHost.waitFor(() -> AppHost.title(list, 3) != null);
		// The tapped row has no summary, so it opens the web view fragment. The test waits until
		// its page is loaded as data.
		AppHost.tap(list, "Baustelle Hauptstraße");
		AppHost.waitFor(() -> AppHost.fragment(app, "WEBVIEW_FRAGMENT") != null);
		Fragment details = AppHost.fragment(app, "WEBVIEW_FRAGMENT");
		WebView web = (WebView) details.getView().findViewById(R.id.web_view);
		WebViewClient client = shadowOf(web).getWebViewClient();
		AppHost.waitFor(() -> loaded(web, "http://localhost:8765/pages/umleitung.html"));

		// Pages on the server are taken over (true) and loaded as data. A page holding only a
		// paragraph gets wrapped in html, head with a style, and body.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://localhost:8765/pages/hinweis.html"));
		AppHost.waitFor(() -> loaded(web, "http://localhost:8765/pages/hinweis.html"));
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.matches(
				"(?s)<html><head><style.*</head><body><p>Der Wertstoffhof.*</body></html>"));
		assertTrue(client.shouldOverrideUrlLoading(web, "http://localhost:8765/pages/satzung.html"));
		AppHost.waitFor(() -> loaded(web, "http://localhost:8765/pages/satzung.html"));
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Die Gebührensatzung gilt ab März."));
		// A missing page shows the fragment's loading error layout.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://localhost:8765/pages/fehlt.html"));
		AppHost.waitFor(() -> details.getView().findViewById(R.id.loading_error_layout).isShown());
		// An image URL is passed to loadUrl unchanged, not fetched as data.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://localhost:8765/images/rathaus.png"));
		assertEquals("http://localhost:8765/images/rathaus.png", shadowOf(web).getLastLoadedUrl());
		// A mailto link starts an activity carrying that URI instead of loading anything.
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:info@schleiden.de"));
		assertEquals("mailto:info@schleiden.de", shadowOf(app).getNextStartedActivity().getDataString());

		details.getArguments().putString("addStyle", "false");
		// A link to another host shows the external-link dialog. The positive button starts an
		// activity for the URL.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://example.org/"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Externer Link", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("http://example.org/", shadowOf(app).getNextStartedActivity().getDataString());
		// The negative button turns off isAllowedToOpenExternalLinksInBrowser. After that,
		// external links return false and stay in the web view.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://example.org/a"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(((DetailsFragment) details).isAllowedToOpenExternalLinksInBrowser());
		assertFalse(client.shouldOverrideUrlLoading(web, "http://example.org/b"));
	}

	/**
	 * Only data loads count: a call to loadUrl leaves getLastLoadDataWithBaseURL unchanged, so it
	 * never matches here.
	 */
	private static boolean loaded(WebView web, String url) {
		return shadowOf(web).getLastLoadDataWithBaseURL() != null
				&& url.equals(shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
	}
}
