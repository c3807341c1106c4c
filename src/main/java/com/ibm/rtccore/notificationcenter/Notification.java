package com.ibm.rtccore.notificationcenter;

/**
 * What a listener is told: the data sent with the notification.
 */
public class Notification {
	/**
	 * May be null: PostUpdateResponseHandler sends null for session errors.
	 */
	private Object data = null;

	public Notification(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}
}
