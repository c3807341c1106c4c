package com.ibm.rtccore;

import com.ibm.json.java.JSONObject;
import com.ibm.rtccore.connection.httpclient.LoginResult;
import com.ibm.rtccore.notificationcenter.NotificationCenter;

/**
 * Operations a client uses to sign in, follow spaces and change their containers.
 */
public interface RtcController {
	/**
	 * This function signs the user in. 
	 *
	 * @return the result of the login request
	 */
	public LoginResult login();
	
	/**
	 * This function joins the client to a meeting.
	 * The client hooks up with the server and 
	 * registers itself as a listener.
	 */
	public void join(String spaceName, String spacePassword);

	/**
	 * Joins the meeting with the given user information (userName, clientType, displayName).
	 */
	public void join(String spaceName, String spacePassword, JSONObject userInformation);

	/**
	 * Joins the meeting under the given display name.
	 */
	public void join(String spaceName, String spacePassword, String displayName);

	/**
	 * Forgets the joined spaces and any pending update request, e.g. after the connection was
	 * lost.
	 */
	public void clearConnectionState();
	
	/**
	 * This function makes the client exit out of the meeting
	 * and remove itself as a listener on the server.
	 */
	public void leave(String spaceName);

	/**
	 * Call refresh to
	 * <ol><li>Get a copy of the space's state as of the time the client joined and to
	 * <li>continue listening for and deliver and successive updates.
	 * <li>Get a copy of the space's current state and flush the update queue
	 */
	public void refresh(String spaceName);
	
	/**
	 * This function send a message out to
	 * an entire session.
	 * 
	 * @param spaceName: the session/space name
	 * @param channelName: the name of the group or individual user which will get the message
	 * @param message: the message to be sent
	 * @param handler: takes action based on success or error of adding value
	 */
	public void sendMessage(String spaceName, String channelName, String message, RequestHandler handler);
	
	/**
	 * Adds a value to a specified list container.
	 * 
	 * @param spaceName: the session/space name
	 * @param containerName: the list name
	 * @param value: the value to be added to list 
	 * @param handler: takes action based on success or error of adding value
	 */
	public void addListEntry(String spaceName, String containerName, String value, RequestHandler handler);
	
	/**
	 * Removes a value to a specified list container.
	 * 
	 * @param spaceName: the session/space name
	 * @param containerName: the list name
	 * @param value: the value to be removed from list 
	 * @param handler: takes action based on success or error of adding value
	 */
	public void removeListEntry(String spaceName, String containerName, String value, RequestHandler handler);

	/**
	 * Updates a value in a specified map container.
	 * 
	 * @param spaceName: the session/space name
	 * @param containerName: the map name
	 * @param key: the unique identifier
	 * @param value: the new value 
	 * @param handler: takes action based on success or error
	 */
	public void updateMapEntry(String spaceName, String containerName, String key, String value, RequestHandler handler);
	
	/**
	 * Removes a value in a specified map container.
	 * 
	 * @param spaceName: the session/space name
	 * @param containerName: the map name
	 * @param key: the unique identifier
	 * @param handler: takes action based on success or error
	 */
	public void removeMapEntry(String spaceName, String containerName, String key, RequestHandler handler);

	/**
	 * Updates the value stored under prefix + "." + key in a specified map container.
	 */
	public void updateMapEntryByPrefix(String spaceName, String containerName, String prefix, String key, String value, RequestHandler handler);

	/**
	 * Removes every entry whose key starts with prefix + "." from a specified map container.
	 */
	public void removeMapEntryByPrefix(String spaceName, String containerName, String prefix, RequestHandler handler);

	/**
	 * Removes a value in a specified map container, sending the request on the calling thread.
	 */
	public void removeMapEntrySync(String spaceName, String containerName, String key, RequestHandler handler);

	/**
	 * Removes every entry of a specified map container.
	 */
	public void removeMap(String spaceName, String containerName);
	
	/**
	 * Returns the NotificationCenter so observers
	 * can listen for changes that occur as the server 
	 * is updated.
	 */
	public NotificationCenter getNotificationCenter();
}
