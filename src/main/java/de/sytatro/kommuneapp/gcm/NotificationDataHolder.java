/*
 * Holds the notification count and the recent notification titles in one lazily created instance.
 * The getters return the live objects, so callers change them in place.
 */
package de.sytatro.kommuneapp.gcm;

import de.sytatro.kommuneapp.util.IntegerHolder;

import java.util.ArrayList;
import java.util.List;

public final class NotificationDataHolder {
	private static NotificationDataHolder instance = null;
	private IntegerHolder notificationsCount = null;
	private List<String> lastSixNotifications = null;

	private NotificationDataHolder() {
		notificationsCount = new IntegerHolder();
		// The capacity of 6 is only initial; callers remove the oldest entry themselves to keep
		// six.
		lastSixNotifications = new ArrayList<String>(6);
	}

	public static NotificationDataHolder getInstance() {
		if (instance == null) {
			instance = new NotificationDataHolder();
		}
		return instance;
	}

	public IntegerHolder getNotificationsCount() {
		return notificationsCount;
	}

	public List<String> getLastSixNotifications() {
		return lastSixNotifications;
	}
}
