/*
 * Static helpers shared across the app: image downloads as cached promise chains, proxy choice,
 * asset text, date parsing and Android calendar links. An item is tied to its calendar event
 * through the item's link. createCalendarEvent stores that link as the event description, and
 * getCalendarEventId later finds the event by it. The lookup also copies the calendar's times onto
 * the item, and updateEventTimes and editCalendarEvent rely on it for both the id and those times.
 * Shared state is limited to two lazily filled static fields, the image promise cache and the date
 * format list.
 */
package de.sytatro.kommuneapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import de.sytatro.kommuneapp.model.Address;
import de.sytatro.kommuneapp.model.Item;
import de.sytatro.kommuneapp.task.DeferredLoadURLTask;
import de.sytatro.kommuneapp.task.KommAppDeferredAsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.jdeferred.DonePipe;
import org.jdeferred.Promise;

public class Util {
  /**
   * Builds the resize query for the image server, using "&" if the URL already has a query. For
   * example, "a.jpg" with width 200, min -1 and Crop gives "a.jpg?resize=200x200%5E", since a min
   * of -1 makes the height equal the width.
   */
  private static String addResizeParamsToUrl (String url, int width, Operation operation, int min) {
    String delimiter = "?";
    if (url.contains("?")) {
      delimiter = "&";
    }
    StringBuilder buffer = new StringBuilder();

    buffer.append(url).append(delimiter).append("resize=").append(width).append("x").append(min == -1 ? width : min);
    if (operation == Operation.Crop) {
      buffer.append("%5E");
    }
    return buffer.toString();
  }

  /**
   * Keyed by the full URL including resize parameters, so each size of an image is cached
   * separately and repeat callers get the same promise instead of a second download.
   */
  private static Map<String, Promise<Bitmap, Throwable, Void>> imagePromiseCache = new HashMap<String, Promise<Bitmap, Throwable, Void>>();

  public static Promise<Bitmap, Throwable, Void> promiseToLoadBitmapFromUrl (String url, final Integer width, final Integer min,
      Operation operation) {
    final String finalUrl = addResizeParamsToUrl(url, width, operation, min);

    if (imagePromiseCache.containsKey(finalUrl)) {
      return imagePromiseCache.get(finalUrl);
    } else {
      // Second stage of the chain: once the connection is open, the bitmap is decoded on a
      // background task, and the stream is closed and the connection released even if decoding
      // throws.
      DonePipe<HttpURLConnection, Bitmap, Throwable, Void> donePipe = new DonePipe<HttpURLConnection, Bitmap, Throwable, Void>() {
        @Override
        public Promise<Bitmap, Throwable, Void> pipeDone(final HttpURLConnection result) {
          KommAppDeferredAsyncTask<Bitmap> deferred = new KommAppDeferredAsyncTask<Bitmap>() {
            @Override protected Bitmap doInBackgroundSafe (Void... nothing) throws Exception {
              InputStream input = result.getInputStream();
              try {
                return BitmapFactory.decodeStream(input);
              } finally {
                input.close();
                result.disconnect();
              }
            }
          };
          return deferred.promiseToExecute();
        }
      };

      Promise<Bitmap, Throwable, Void> promise =
          DeferredLoadURLTask.promiseToLoadURL(finalUrl)
              .then(donePipe);
      imagePromiseCache.put(finalUrl, promise);
      return promise;
    }
  }

  public enum Operation {
    Scale, Crop
  }

  /**
   * HTTPS never goes through a proxy here. For other URLs the first proxy from the default
   * selector is used, and any failure falls back to a direct connection, including an empty
   * selection list or a null entry.
   */
  public static Proxy getProxyForURL(URL url) {
    Proxy proxy;
    if (url.getProtocol().equals("https")) {
      proxy = Proxy.NO_PROXY;
    } else {
      try {
        ProxySelector proxySelector = ProxySelector.getDefault();
        proxy = proxySelector.select(url.toURI()).get(0);
        if (proxy == null)
          throw new RuntimeException("Got no proxy.");
      } catch (Exception e) {
        proxy = Proxy.NO_PROXY;
      }
    }
    return proxy;
  }

  /**
   * Returns null when the activity is null or the asset cannot be read; read errors are logged
   * rather than thrown.
   */
  public static String getPlainTextFromAssets (Activity activity, String name) {
    try {
      if (activity != null) {
        InputStream input = activity.getAssets().open(name);
        try {
          return IOUtils.toString(input, "UTF-8");
        } finally {
          IOUtils.closeQuietly(input);
        }
      }
    } catch (IOException e) {
      Log.e("KommuneApp:Util", e.getMessage(), e);
    }
    return null;
  }

  private static List<SimpleDateFormat> dateFormats = null;

  /**
   * Tries each format in list order and returns the first successful parse, logging every failed
   * attempt. Null, empty or wholly unparsable input gives null. For example,
   * "2015-03-01T10:00:00+0100" fails both millisecond patterns at the '+' where a '.' is expected,
   * and the third pattern then parses it.
   */
  public static Date jsonToDate (String date) {
    if (date != null && !date.equals("")) {
      for (SimpleDateFormat df : getDateFormats()) {
        try {
          return df.parse(date);
        } catch (ParseException e) {
          Log.e("KommuneApp.Util","Could not parse '" +  date + "' as date '" + df.toString() + "'");
        }
      }
    }
    return null;
  }

  /**
   * Built once on first use and reused afterwards.
   */
  private static List<SimpleDateFormat> getDateFormats () {
    if (dateFormats == null) {
      dateFormats = new ArrayList<SimpleDateFormat>();
      // Z takes a numeric offset such as +0100; the quoted 'Z' variants accept a literal trailing
      // Z, which means UTC.
      dateFormats.add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
      dateFormats.add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
      dateFormats.add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"));
      dateFormats.add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"));
      // The quoted-Z patterns carry no offset of their own, so they are pinned to UTC; without
      // this they would read the time in the device's default zone.
      dateFormats.get(1).setTimeZone(TimeZone.getTimeZone("UTC"));
      dateFormats.get(3).setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    return dateFormats;
  }

  public static boolean isEmpty (String text) {
    return text == null || text.length() == 0;
  }

  public static boolean isNotEmpty (String text) {
    return text != null && text.length() != 0;
  }

  /**
   * Finds the calendar event whose description equals the item's link and returns its id, or -1
   * when the provider gives no cursor or when the match count is not exactly one, whether none or
   * several. Only a single match records the calendar's start and end on the item's event info. A
   * start that differs from the item's own start, compared in milliseconds, marks the item as
   * different. The cursor is closed on every return path.
   */
  public static long getCalendarEventId (FragmentActivity activity, Item item) {
    Cursor cursor = null;
    try {
      ContentResolver cr = activity.getContentResolver();
      Uri local_uri = Uri.parse("content://com.android.calendar/events");
      cursor = cr.query(local_uri, new String[] { CalendarContract.Events._ID, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND,
          CalendarContract.Events.DESCRIPTION },
          CalendarContract.Events.DESCRIPTION + " = ? ", new String[] { item.getLink() },
          CalendarContract.Events._ID);
      if (cursor == null)
        return -1;
      // With exactly one row, moving to the last row positions the cursor on that row so the
      // columns can be read.
      cursor.moveToLast();
      if (cursor.getCount() != 1) {
        return -1;
      }
      long start_date = cursor.getLong(1);
      long end_date = cursor.getLong(2);
      item.getEventInfo().setStartDateInCalendar(new Date(start_date));
      item.getEventInfo().setEndDateInCalendar(new Date(end_date));
      if (start_date != item.getEventInfo().getStartDate().getTime()) {
        item.setDateDifferentFromEvent(true);
      }

      return cursor.getLong(0);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) public static void updateEventTimes (FragmentActivity activity, Item item) {
    ContentResolver cr = activity.getContentResolver();
    // The id lookup also refreshes the calendar times stored on the item before the new times are
    // written.
    Uri calendar_uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, getCalendarEventId(activity, item));
    ContentValues values = new ContentValues();
    values.put(CalendarContract.Events.DTSTART, item.getEventInfo().getStartDate().getTime());
    values.put(CalendarContract.Events.DTEND, item.getEventInfo().getEndDate().getTime());
    // Once a row is updated the calendar holds the item's own times; an event no longer found
    // (id -1) updates none and stays marked as different.
    if (cr.update(calendar_uri, values, null, null) > 0) {
      item.setDateDifferentFromEvent(false);
    }
  }

  /**
   * Hands the event to the calendar app for the user to confirm; nothing is written here directly.
   * Begin and end times are given both as calendar extras and as event columns.
   */
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) public static void createCalendarEvent (FragmentActivity activity, Item item) {
    Intent intent = new Intent (Intent.ACTION_EDIT);
    intent.setType("vnd.android.cursor.item/event");
    intent.putExtra(CalendarContract.Events.TITLE, item.getTitle());
    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, item.getEventInfo().getStartDate().getTime());
    intent.putExtra(CalendarContract.Events.DTSTART, item.getEventInfo().getStartDate().getTime());
    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, item.getEventInfo().getEndDate().getTime());
    intent.putExtra(CalendarContract.Events.DTEND, item.getEventInfo().getEndDate().getTime());
    intent.putExtra(CalendarContract.Events.ALL_DAY, item.getEventInfo().isAllDay());
    // The link stored as description is the key that getCalendarEventId later matches on.
    intent.putExtra(CalendarContract.Events.DESCRIPTION, item.getLink());
    Address address = item.getAddress();
    if (address != null) {
      // Joins street, postal code and town, skipping empty parts: "Main St 1", "12345" and "Town"
      // give "Main St 1, 12345 Town", while a town alone gives just the town.
      StringBuilder addressBuffer = new StringBuilder();
      if (address.getStrasse() != null && !address.getStrasse().isEmpty())
        addressBuffer.append(address.getStrasse());
      if (address.getPlz() != null && !address.getPlz().isEmpty()) {
        if (!addressBuffer.toString().isEmpty())
          addressBuffer.append(", ");
        addressBuffer.append(address.getPlz()).append(" ");
      }
      if (address.getOrt() != null && !address.getOrt().isEmpty())
        addressBuffer.append(address.getOrt());
      intent.putExtra(CalendarContract.Events.EVENT_LOCATION, addressBuffer.toString());
    }
    activity.startActivity(intent);
  }

  /**
   * The id lookup inside the URI must run before the extras are read, because it stores the
   * calendar's own start and end on the item. Those stored calendar times, not the item's times,
   * are what the view opens with.
   */
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) public static void editCalendarEvent (FragmentActivity activity, Item item) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse("content://com.android.calendar/events/" + getCalendarEventId(activity, item)));
    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, item.getEventInfo().getStartDateInCalendar().getTime());
    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, item.getEventInfo().getEndDateInCalendar().getTime());
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    activity.startActivity(intent);
  }

  /**
   * Shows a short toast with the event-updated text taken from the given resources.
   */
  public static void addEventUpdatedMessage (Context context, Resources resources) {
    Toast toast = Toast.makeText(context, resources.getString(R.string.event_updated), Toast.LENGTH_SHORT);
    toast.show();
  }

}
