package com.ibm.rtccore;

import java.util.List;

/**
 * <ul>Methods are provided to:
 * <li>Determine if the update is a refresh.
 * <li>Determine if the update is for a map container or not.
 * <li>The time the update was current. This is the time when the update occurred on the server.
 * <li>The name of the space to which the update is relevant.
 * <li>Get the value of a map container.
 * <li>Get a list of <code>Operation</code> objects for the update.
 */
public interface Update {
	/**
	 * Indicates if this update is the first update since refresh was 
	 * called on the controller.
	 */
	public boolean isRefresh();
	/**
	 * Set by an even handler true if the update is a refresh.
	 * 
	 * @param refresh
	 */
	public void setRefresh(boolean refresh);
	/**
	 * The time the update was current. This is the time when the update occurred on the server.
	 * 
	 * @return The time the update occurred or <code>-1</code> if the time is unknown.
	 */
	public long getTimestamp();
	/**
	 * Allows the timestamp to be set so that operations that occur much later can be handled.
	 * 
	 * @param timestamp
	 */
	public void setTimestamp(long timestamp);
	/**
	 * Returns the name of the space to which the update is relevant.
	 * 
	 * @return
	 */
	public String getSpaceName();
	
	/**
	 * Returns the value of a map container.
	 * 
	 * @param containerName The name of the container.
	 * @return The value or <code>null</code> if no value exists.
	 */
	public String getValue(String containerName, String key);
	
	/**
	 * Returns a list of <code>Operation</code> objects for the update.
	 * 
	 * @return
	 */
	public List getOperations();
	
	/**
	 * Returns a list of the <code>Operation</code> objects that were performed on a particular
	 * container.
	 * 
	 * @param containerName The list of operations.
	 * @return A list of <code>Operation objects.
	 */
	public List getOperationsForContainer(String containerName);
	
	/**
	 * Returns a list of the containers names that have changed.
	 * 
	 */
	public List getContainerNameList();
	
	/**
	 * Indicates if this update contains a map update for a specific container and a given key.
	 */
	public boolean containsMapUpdate(final String containerName, final String key);
	
	/**
	 * Indicates if this update contains a list update for a specific container and with a given value.
	 */
	public boolean containsListUpdate(final String containerName, final String value);
}
