/*
 * Receives each notification sent under a name it was registered for.
 */
package com.ibm.rtccore.notificationcenter;

public interface NotificationListener {
	public void notification(Notification notification);
}
