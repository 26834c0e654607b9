/*
 * Drives the app under Robolectric against the local town server to check three flows: adding a
 * listed event to the calendar and keeping its time in step, registering for push messages and
 * sending the id with a fixed suffix, and turning received GCM messages into notifications that
 * open their item. Each test first calls AppHost.device, so the server runs and the device has a
 * calendar provider, with or without Play services as the test needs. The lambdas passed to
 * AppHost.waitFor assign the list field, because a lambda cannot assign a local variable.
 */
package de.sytatro.kommuneapp;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.sytatro.kommuneapp.activities.KommuneAppFragmentActivity;
import de.sytatro.kommuneapp.adapter.ItemAdapter;
import de.sytatro.kommuneapp.fragments.DetailsFragment;
import de.sytatro.kommuneapp.gcm.GcmIntentService;
import de.sytatro.kommuneapp.gcm.NotificationDataHolder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7, 12 and 13: calendar, push registration, push notifications. */
@RunWith(RobolectricTestRunner.class)
public class CalendarPushTest {
	/**
	 * Content URI answered by the calendar provider that AppHost.device registers; the test both
	 * writes and reads event rows through it.
	 */
	private static final Uri EVENTS = CalendarContract.Events.CONTENT_URI;
	private ActivityController<KommuneAppFragmentActivity> controller;
	private KommuneAppFragmentActivity app;
	private ListView list;

	/**
	 * Long-presses the visible row at child index position, lets the main looper show the context
	 * menu as an alert dialog, and returns the titles of the menu items in that dialog's adapter,
	 * in order.
	 */
	private CharSequence[] longPress(int position) {
		list.getChildAt(position).performLongClick();
		ShadowLooper.idleMainLooper();
		android.widget.Adapter items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
		CharSequence[] titles = new CharSequence[items.getCount()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = ((android.view.MenuItem) items.getItem(i)).getTitle();
		}
		return titles;
	}

	/**
	 * Pausing and then resuming acts like a return from the calendar app, so the activity's resume
	 * work runs again before the looper is drained.
	 */
	private void backToApp() throws Exception {
		controller.pause().resume();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Start time of the first event row; the test inserts only one event, so that row is the saved
	 * one.
	 */
	private long calendarStart() {
		Cursor cursor = app.getContentResolver().query(EVENTS, new String[] {"dtstart"}, null, null, null);
		cursor.moveToFirst();
		long start = cursor.getLong(0);
		cursor.close();
		return start;
	}

	@Test
	public void eventsGoIntoTheCalendarAndAreKeptInStep() throws Exception {
		AppHost.device(true);
		controller = AppHost.launch(new Intent());
		app = controller.get();
		app.getSupportActionBar().setSelectedNavigationItem(1);
		// Tab index 1 shows the event list; the wait ends once its fragment is visible with rows
		// and the first row has a title, which means its item is loaded.
		AppHost.waitFor(() -> (list = AppHost.list(app, R.id.fragment_item)) != null && AppHost.title(list, 0) != null);
		TextView date = (TextView) list.getChildAt(0).findViewById(R.id.item_date);
		assertTrue(date.getText().toString().startsWith("Termin: "));

		// An event that is not yet in the calendar offers exactly one action.
		assertArrayEquals(new CharSequence[] {"In den Kalender eintragen"}, longPress(0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Choosing it starts the calendar's insert screen and does not write the row itself; the
		// extras carry the title, the location and a timed, not all-day, begin and end.
		Intent insert = shadowOf(app).getNextStartedActivity();
		assertEquals("vnd.android.cursor.item/event", insert.getType());
		assertEquals("Weihnachtsmarkt", insert.getStringExtra(CalendarContract.Events.TITLE));
		assertEquals("Marktplatz 1, 53937 Schleiden", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
		assertFalse(insert.getBooleanExtra(CalendarContract.Events.ALL_DAY, true));
		long begin = insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
		assertEquals(Util.jsonToDate("2026-12-19T14:00:00.000+0100").getTime(), begin);

		// The calendar app saves the event, with the time the user changed.
		ContentValues event = new ContentValues();
		event.put("title", insert.getStringExtra(CalendarContract.Events.TITLE));
		// Saved one hour (3600000 ms) later than offered, so the calendar and the item now
		// disagree.
		event.put("dtstart", begin + 3600000);
		event.put("dtend", insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
		event.put("description", insert.getStringExtra(CalendarContract.Events.DESCRIPTION));
		Uri saved = app.getContentResolver().insert(EVENTS, event);
		backToApp();
		// After the return, the row marks the event as changed in the calendar, and the long-press
		// menu now offers editing and updating in place of inserting.
		AppHost.waitFor(() -> list.getChildAt(0).findViewById(R.id.event_updated_image).isShown());
		assertArrayEquals(new CharSequence[] {"Kalendereintrag bearbeiten", "Termin aktualisieren"}, longPress(0));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// Opens the detail fragment for the first item.
		list.performItemClick(list.getChildAt(0), 0, 0);
		AppHost.waitFor(() -> AppHost.fragment(app, "DETAIL_FRAGMENT") != null);
		shadowOf(app).clickMenuItem(R.id.updateEventTime);
		// Updating writes the item's begin time back into the calendar row, undoing the one-hour
		// shift, and confirms with a toast.
		assertEquals(begin, calendarStart());
		assertEquals("Der Termin wurde aktualisiert", ShadowToast.getTextOfLatestToast());
		shadowOf(app).clickMenuItem(R.id.editEvent);
		Intent edit = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, edit.getAction());
		// Editing views the exact row that the insert returned.
		assertEquals(saved, edit.getData());

		shadowOf(app).clickMenuItem(android.R.id.home);
		AppHost.waitFor(() -> (list = AppHost.list(app, R.id.fragment_item)) != null && AppHost.title(list, 0) != null);
		// Back on the list the times agree again, so the row shows the plain event icon and not
		// the changed one.
		AppHost.waitFor(() -> list.getChildAt(0).findViewById(R.id.event_image).isShown());

		// The row recycled for an item without event info shows neither the icon nor the event's date.
		ItemAdapter adapter = (ItemAdapter) ((ListFragment) app.getSupportFragmentManager().findFragmentById(R.id.fragment_item)).getListAdapter();
		adapter.putItem(20, ItemAdapter.createItemsFromJson(new JSONObject(
				"{baseUrl: 'http://h/', items: [{id: 'p', date: '', title: 'P', link: 'p.html'}]}"), false).get(0));
		// Passing the first row as convertView makes the adapter reuse a view that was showing an
		// event, so any leftover icon or date text would show up; org.json accepts the unquoted
		// keys and single quotes in this JSON.
		View row = adapter.getView(20, list.getChildAt(0), list);
		assertEquals(View.GONE, row.findViewById(R.id.event_image).getVisibility());
		assertEquals("", ((TextView) row.findViewById(R.id.item_date)).getText().toString());
	}

	private SharedPreferences gcmPreferences() {
		// Registration state lives in the preferences file named after the activity, under the
		// keys registration_id and appVersion.
		return RuntimeEnvironment.getApplication().getSharedPreferences("KommuneAppFragmentActivity", Context.MODE_PRIVATE);
	}

	/** Starts the app and waits until the server got the stored id, times in all; returns the id. */
	private String startAndSend(int times) throws Exception {
		AppHost.launch(new Intent());
		// Counts the server entries equal to the stored id plus the fixed suffix; the id is read
		// again on each poll, so the wait also covers an id that is written late.
		AppHost.waitFor(() -> java.util.Collections.frequency(AppHost.server().registrations,
				gcmPreferences().getString("registration_id", "") + " 05366044") == times);
		return gcmPreferences().getString("registration_id", "");
	}

	@Test
	public void registrationIsStoredAndSentWithTheTownCode() throws Exception {
		AppHost.device(true);
		String id = startAndSend(1);
		// The first start stores an id and, beside it, the app version.
		assertTrue(id.startsWith("de.sytatro.kommuneapp.schleiden:"));
		assertEquals(1132, gcmPreferences().getInt("appVersion", 0));
		// A second start with the same version keeps the id but still sends it, so the server now
		// holds it twice.
		assertEquals(id, startAndSend(2));

		// A stored version that differs from the app's makes the next start drop the id and
		// register a new one, which the server has seen once.
		gcmPreferences().edit().putInt("appVersion", 1131).commit();
		assertNotEquals(id, startAndSend(1));
	}

	@Test
	public void withoutPlayServicesTheErrorShowsOnceAndNothingRegisters() throws Exception {
		AppHost.device(false);
		AppHost.launch(new Intent());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Exactly one dialog, even after the launch has settled.
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
		// The sleep and the extra idle give any background registration time to finish before the
		// check that no id was stored.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertEquals("", gcmPreferences().getString("registration_id", ""));
	}

	/**
	 * Sends one GCM message with title, id and tab extras and returns the notification under the
	 * service's fixed id, which each new message replaces.
	 */
	private Notification receive(String title, String id, String tab) throws Exception {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		return deliver(message.putExtra("title", title).putExtra("id", id).putExtra("tab", tab))
				.getNotification(GcmIntentService.NOTIFICATION_ID);
	}

	/** Broadcasts the GCM message, runs the service the receiver started, gives the notifications. */
	private org.robolectric.shadows.ShadowNotificationManager deliver(Intent message) {
		RuntimeEnvironment.getApplication().sendBroadcast(message);
		ShadowLooper.idleMainLooper();
		// Robolectric records started services without running them, so the test takes the intent
		// the receiver started, checks that it targets GcmIntentService, and runs the service's
		// handleIntent on this thread.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void messagesPostNotificationsThatOpenTheirItem() throws Exception {
		AppHost.device(true);
		// The holder is a singleton, so its count and recent list are reset to make the numbers
		// below start from the first message.
		NotificationDataHolder.getInstance().getNotificationsCount().setInteger(0);
		NotificationDataHolder.getInstance().getLastSixNotifications().clear();
		Notification first = receive("Neujahrsempfang", "e2", "events");
		assertEquals("Neujahrsempfang", first.extras.getString(Notification.EXTRA_TEXT));
		// The first notification's saved tap intent is kept to launch the app at the end.
		Intent tap = shadowOf(first.contentIntent).getSavedIntent();

		Notification last = null;
		for (int i = 2; i <= 7; i++) {
			last = receive("Meldung " + i, "n" + i, "news");
		}
		// One message plus six more gives a count of 7, but the inbox lines keep only the last
		// six, oldest first: Meldung 2 to Meldung 7, with the first message dropped.
		assertEquals(7, last.number);
		CharSequence[] lines = last.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		assertEquals(6, lines.length);
		assertEquals("Meldung 7", lines[5].toString());
		assertEquals("Meldung 2", lines[0].toString());

		// Dismissing the notification fires its delete intent, which sets the count back to 0.
		last.deleteIntent.send();
		ShadowLooper.idleMainLooper();
		assertEquals(0, NotificationDataHolder.getInstance().getNotificationsCount().getInteger());

		app = AppHost.launch(tap).get();
		// The first message's events tab selects tab index 1, and its id opens the detail view of
		// item e2.
		assertEquals(1, app.getSupportActionBar().getSelectedNavigationIndex());
		AppHost.waitFor(() -> AppHost.fragment(app, "DETAIL_FRAGMENT") != null);
		assertEquals("e2", ((DetailsFragment) AppHost.fragment(app, "DETAIL_FRAGMENT")).getCurrentItem().getId());
	}

	@Test
	public void aMessageOfAnotherTypePostsNothing() throws Exception {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "other");
		// With message_type set to other the service posts nothing, so the manager holds no
		// notification.
		assertEquals(0, deliver(message.putExtra("title", "Test")).size());
	}
}
