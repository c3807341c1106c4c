package com.ibm.rtccore.notificationcenter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers named notifications to the listeners registered for that name, on the notifying
 * thread. Centers are shared by name.
 */
public class NotificationCenter {
	/**
	 * One center per name for the whole process; a name asked for the first time gets a new, empty
	 * center.
	 */
	private static Map notificationCenters = new HashMap();

	private Map listenersByName = new HashMap();

	public static synchronized NotificationCenter getNotificationCenter(String name) {
		NotificationCenter notificationCenter = (NotificationCenter) notificationCenters.get(name);
		if (notificationCenter == null) {
			notificationCenter = new NotificationCenter();
			notificationCenters.put(name, notificationCenter);
		}
		return notificationCenter;
	}

	/**
	 * Duplicates are kept, so a listener added twice is called twice.
	 */
	public void addNotificationListener(String name, NotificationListener listener) {
		getListeners(name).add(listener);
	}

	public void removeNotificationListener(String name, NotificationListener listener) {
		getListeners(name).remove(listener);
	}

	/**
	 * Listeners run in registration order. An exception from one stops the rest and reaches the
	 * caller.
	 */
	public void notify(Object source, String name, Object data) {
		Notification notification = new Notification(data);
		// The list is copied on write, so a listener may remove itself while being notified.
		for (Object listener : getListeners(name)) {
			((NotificationListener) listener).notification(notification);
		}
	}

	/**
	 * Creates an empty list on first use of a name, so notifying an unknown name simply finds no
	 * listeners.
	 */
	protected synchronized List getListeners(String name) {
		List listeners = (List) listenersByName.get(name);
		if (listeners == null) {
			listeners = new CopyOnWriteArrayList();
			listenersByName.put(name, listeners);
		}
		return listeners;
	}
}
