package com.ibm.rtccore;

import com.ibm.rtccore.event.RtcControllerEvent;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationCenter;
import com.ibm.rtccore.notificationcenter.NotificationListener;

/**
 * <p>This is an abstract class that is used to listen for updates in
 * a particular space when the <code>update</code> method is implemented.
 * The static reference to the <code>UpdateAdapter</code> should be released
 * when the static reference is no longer needed.
 * 
 * <pre>
 *   private class MyListener extends UpdateAdapter {
 *      public MyListener() {
 *         super("lab", rtcController);
 *      }
 *      public void update(Update update) {
 *         // Write anything you want to do.
 *      }
 *   }
 *   
 *   private MyListener listener;
 * 
 *   public void onLoad() {
 *      listener = new MyListener();
 *   }
 *   
 *   public void onUnload() {
 *      listener.close();
 *      listener = null;
 *   }
 * </pre>
 *
 */
public abstract class UpdateAdapter implements NotificationListener {
	private String spaceName = null;
	/**
	 * Becomes true once the first refresh update for this space arrives; updates before that are
	 * dropped.
	 */
	private boolean refreshed = false;
	private NotificationCenter notificationCenter = null;
	/**
	 * Constructor
	 */
	public UpdateAdapter(final String spaceName, final RtcController controller) {
		this.spaceName = spaceName;
		notificationCenter = controller.getNotificationCenter();
		// Registers in the constructor, so each adapter stays listening until close is called.
		notificationCenter.addNotificationListener("Update", this);
	}
	
	/**
	 * Close this update adapter. This has to be called to close out
	 * the notification listener.
	 */
	public void close() {
		notificationCenter.removeNotificationListener("Update", this);
	}
	
	/**
	 * Implemented by subclasses. This is triggered when an update
	 * occurs or when a refresh occurs.
	 */
	public abstract void update(Update update);
	
	/**
	 * Called by the <code>NotificationCenter</code> when an update
	 * notification arrives; passes updates for this space on once
	 * the first refresh has been received.
	 */	
	public void notification(Notification notification) {
		final RtcControllerEvent event = (RtcControllerEvent) notification.getData();
		final Update update = event.getUpdate();
		if (update.getSpaceName().equals(spaceName)) {
			// The first refresh is delivered and marks the adapter refreshed; any later refresh
			// updates are ignored.
			if (refreshed == false && update.isRefresh()) {
				refreshed = true;
				update(update);
			}
			// Non-refresh updates are only passed on after a refresh, so subclasses always see a
			// full state before any change.
			if (refreshed == true && update.isRefresh() == false) {
				update(update);
			}
		}
	}
}
