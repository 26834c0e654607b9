/*
 * Runs the main activity in an extra-large landscape configuration, where R.bool.is_dual_pane must
 * be true. It checks that the list and the details show side by side, that the directory tab moves
 * its lists between two containers, and that the tab, item and search survive recreate(). setUp
 * keeps the controller because the rotation tests rebuild the activity through it and must then
 * read app and list again from controller.get(). shownItem, highlighted and shows read the panes:
 * the details fragment in R.id.dynamic_fragment, a row's selection look, and a cell found by its
 * text in a given container.
 */
package de.sytatro.kommuneapp;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.sytatro.kommuneapp.activities.KommuneAppFragmentActivity;
import de.sytatro.kommuneapp.fragments.DetailsFragment;
import de.sytatro.kommuneapp.fragments.ItemListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 14 and 15: the tablet's dual pane, and rotation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class TabletRotationTest {
	/**
	 * Kept across the test so recreate() can rebuild the activity in place.
	 */
	private ActivityController<KommuneAppFragmentActivity> controller;
	private KommuneAppFragmentActivity app;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		AppHost.device(true);
		controller = AppHost.launch(new Intent());
		app = controller.get();
		assertTrue(app.getResources().getBoolean(R.bool.is_dual_pane));
	}

	private String shownItem() {
		DetailsFragment details = (DetailsFragment) app.getSupportFragmentManager().findFragmentById(R.id.dynamic_fragment);
		// Returns null when the details fragment is missing or hidden, so a wait can name the
		// exact item id it expects.
		return details != null && details.isVisible() ? details.getCurrentItem().getId() : null;
	}

	private boolean highlighted(int position) {
		View item = list.getChildAt(position).findViewById(R.id.item);
		// A row counts as highlighted only when its background has the selected colour and its
		// arrow is visible. The cast requires a ColorDrawable background.
		return ((ColorDrawable) item.getBackground()).getColor() == app.getResources().getColor(R.color.item_selected_background)
				&& item.findViewById(R.id.selectedArrow).getVisibility() == View.VISIBLE;
	}

	private boolean shows(int container, String text) {
		return AppHost.cell(AppHost.list(app, container), text) != null;
	}

	@Test
	public void listAndDetailsSideBySide() throws Exception {
		// list is assigned inside the condition because the item list exists only after loading.
		// Row 0, item n1, starts shown and highlighted.
		AppHost.waitFor(() -> "n1".equals(shownItem()) && (list = AppHost.list(app, R.id.fragment_item)) != null
				&& highlighted(0));
		assertTrue(AppHost.tap(list, "Rathaus & Bürgerbüro: neue Öffnungszeiten"));
		AppHost.waitFor(() -> "n2".equals(shownItem()) && highlighted(1) && !highlighted(0));

		// On tab 2 the details container must not be shown.
		app.getSupportActionBar().setSelectedNavigationItem(2);
		AppHost.waitFor(() -> AppHost.list(app, R.id.fragment_item) != null);
		assertFalse(app.findViewById(R.id.dynamic_fragment).isShown());
	}

	/** Selects the Bürgerservice tab and waits for its root list beside the first cell's list. */
	private void openDirectory() throws Exception {
		// Tab 3 shows the root list in the aux container and the first cell's list in the main
		// container.
		app.getSupportActionBar().setSelectedNavigationItem(3);
		AppHost.waitFor(() -> shows(R.id.dynamic_fragment_aux, "Themenbereiche")
				&& shows(R.id.dynamic_fragment_main, "Bauen und Wohnen"));
	}

	@Test
	public void directoryMovesTheTappedListAside() throws Exception {
		openDirectory();
		assertTrue(AppHost.tap(AppHost.list(app, R.id.dynamic_fragment_main), "Bauen und Wohnen"));
		AppHost.waitFor(() -> shows(R.id.dynamic_fragment_aux, "Bauen und Wohnen")
				&& shows(R.id.dynamic_fragment_main, "Bauantrag stellen"));
	}

	@Test
	public void tabChangeWhileADirectoryListLoads() throws Exception {
		openDirectory();
		PausedExecutorService background = new PausedExecutorService();
		// Queued AsyncTasks wait until runAll. The executor is reset to null before the tab change
		// so that the new tab loads normally. The test passes when the news list appears without a
		// failure.
		ShadowPausedAsyncTask.overrideExecutor(background);
		assertTrue(AppHost.tap(AppHost.list(app, R.id.dynamic_fragment_main), "Bauen und Wohnen"));
		// the list is fetched and read; its result waits on the main thread when the tab changes
		background.runAll();
		ShadowLooper.idleMainLooper();
		background.runAll();
		ShadowPausedAsyncTask.overrideExecutor(null);
		app.getSupportActionBar().setSelectedNavigationItem(0);
		AppHost.waitFor(() -> AppHost.list(app, R.id.fragment_item) != null);
	}

	@Test
	public void rotationAfterTheDirectoryTab() throws Exception {
		AppHost.waitFor(() -> "n1".equals(shownItem()));
		openDirectory();
		app.getSupportActionBar().setSelectedNavigationItem(0);
		AppHost.waitFor(() -> AppHost.list(app, R.id.fragment_item) != null);
		// recreate() rebuilds the activity the way a rotation does, so app is read again from the
		// controller.
		controller.recreate();
		app = controller.get();
		AppHost.waitFor(() -> AppHost.list(app, R.id.fragment_item) != null && "n1".equals(shownItem()));
	}

	@Test
	public void rotationKeepsTabItemAndSearch() throws Exception {
		AppHost.waitFor(() -> "n1".equals(shownItem()) && (list = AppHost.list(app, R.id.fragment_item)) != null);
		AppHost.tap(list, "Baustelle Hauptstraße");
		AppHost.waitFor(() -> AppHost.fragment(app, "WEBVIEW_FRAGMENT") != null);
		controller.recreate();
		app = controller.get();
		// Lets the restored fragments settle before the selected tab is read.
		ShadowLooper.idleMainLooper();
		assertEquals(0, app.getSupportActionBar().getSelectedNavigationIndex());
		AppHost.waitFor(() -> AppHost.fragment(app, "WEBVIEW_FRAGMENT") != null
				&& "n4".equals(((DetailsFragment) AppHost.fragment(app, "WEBVIEW_FRAGMENT")).getCurrentItem().getId()));

		app.getSupportActionBar().setSelectedNavigationItem(2);
		AppHost.waitFor(() -> (list = AppHost.list(app, R.id.fragment_item)) != null);
		TextView search = (TextView) app.findViewById(R.id.search_input);
		search.setText("Stadtfest");
		AppHost.enter(search);
		AppHost.waitFor(() -> list.getCount() == 2);
		controller.recreate();
		app = controller.get();
		ShadowLooper.idleMainLooper();
		assertEquals(2, app.getSupportActionBar().getSelectedNavigationIndex());
		AppHost.waitFor(() -> (list = AppHost.list(app, R.id.fragment_item)) != null && list.getCount() == 2);
		// The restored list fragment must keep the search term in its URL.
		assertTrue(((ItemListFragment) app.getSupportFragmentManager().findFragmentById(R.id.fragment_item)).getUrl()
				.endsWith("?searchTerm=Stadtfest"));
	}
}
