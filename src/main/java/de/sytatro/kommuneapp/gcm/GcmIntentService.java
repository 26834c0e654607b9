package de.sytatro.kommuneapp.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.sytatro.kommuneapp.R;
import de.sytatro.kommuneapp.activities.KommuneAppFragmentActivity;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {

	/**
	 * A fixed id, so every post replaces the previous notification instead of adding a new one.
	 */
	public static final int NOTIFICATION_ID = 1;
	NotificationCompat.Builder builder;
	private NotificationManager mNotificationManager;

	public static final String TAG = "GCM Demo";

	public GcmIntentService() {
		super("GCM_SENDER_ID_PLACEHOLDER");
	}

	/**
	 * Notification deleted action, used to set notifications count to 0
	 */
	private static final String NOTIFICATION_DELETED_ACTION = "NOTIFICATION_DELETED";
	/**
	 * Fires on the notification's delete intent. It resets the shared count and title list, then
	 * unregisters itself, so it handles one dismissal per registration.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Called when the notification is dismissed: reset the count and
			// the stored lines
			NotificationDataHolder.getInstance().getNotificationsCount().setInteger(0);
			NotificationDataHolder.getInstance().getLastSixNotifications().clear();
			GcmIntentService.this.getApplication().unregisterReceiver(this);
		}
	};

	/**
	 * The first message gives a plain notification. Later ones give an inbox style listing the
	 * last six titles. Example: after seven messages the number shows 7 and the list holds titles
	 * 2 to 7.
	 */
	public void createNotification(Bundle msg) {

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.icon);
		builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon));
		builder.setContentTitle(msg.getString("title"));

		builder.setAutoCancel(true);
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		builder.setOnlyAlertOnce(true);

		// vibration
		long[] pattern = {500, 500};
		builder.setVibrate(pattern);

		// The count is read before it is updated, so the branch below sees the value from before
		// this message.
		int notificationCount = NotificationDataHolder.getInstance().getNotificationsCount().getInteger() + 1;

		if (NotificationDataHolder.getInstance().getNotificationsCount().getInteger() > 0) {
			// Creates an big inbox style notification
			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
			inboxStyle.setSummaryText(getResources().getString(R.string.app_name));
			inboxStyle.setBigContentTitle(getResources().getString(R.string.notification_title));

			// Keeps the list at six or fewer by dropping the oldest title before adding the new
			// one.
			if (NotificationDataHolder.getInstance().getLastSixNotifications().size() == 6) {
				NotificationDataHolder.getInstance().getLastSixNotifications().remove(0);
			}

			NotificationDataHolder.getInstance().getLastSixNotifications().add(msg.getString("title"));

			for (String str : NotificationDataHolder.getInstance().getLastSixNotifications()) {
				inboxStyle.addLine(str);
			}
			builder.setStyle(inboxStyle);

		} else {
			builder.setContentText(msg.getString("title"));
			NotificationDataHolder.getInstance().getLastSixNotifications().add(msg.getString("title"));
		}
		builder.setNumber(notificationCount);
		NotificationDataHolder.getInstance().getNotificationsCount().setInteger(notificationCount);

		Intent resultIntent = new Intent(this, KommuneAppFragmentActivity.class);

		// Only the first message's extras reach the activity. With FLAG_UPDATE_CURRENT, later
		// posts replace the PendingIntent's extras, so a tap then carries none.
		if (notificationCount == 1) {
			resultIntent.putExtras(msg);
		}

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(KommuneAppFragmentActivity.class);

		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(resultPendingIntent);
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// register for deleting(dismiss) action
		Intent in = new Intent(NOTIFICATION_DELETED_ACTION);
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, in, 0);
		// Registered on the application context because this service stops after onHandleIntent.
		// It is registered again on every post.
		getApplication().registerReceiver(receiver, new IntentFilter(NOTIFICATION_DELETED_ACTION));

		Notification notification = builder.build();

		// Attach the delete intent to the notification
		notification.deleteIntent = pi;
		notificationManager.notify(NOTIFICATION_ID, notification);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// Messages with empty extras post nothing, but the wake lock is still released below.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type; any other message
			 * types are ignored.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				// All three message types post a notification built from the same extras, using
				// the "title" key.
				createNotification(extras);
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				createNotification(extras);
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				createNotification(extras);
				// Log the received message.
				Log.i(TAG, "Received: " + extras.toString());
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

}
