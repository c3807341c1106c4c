/*
 * Stand-in for the IM client's person object (the host program that loads this plug-in; not
 * rebuilt): one user of stubs/users.txt in one community. setStatus and setStatusMessage are how
 * the other side's status changes reach the client.
 */
package com.ibm.collaboration.realtime.people;

import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import stubs.Users;

public class PersonImpl implements PersonInternal {

	private final Users.User user;
	private final String communityId;
	private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);
	private String status = "";
	private String statusMessage = "";
	private DirectoryInfo directoryInfo;

	PersonImpl(Users.User user, String communityId) {
		this.user = user;
		this.communityId = communityId;
	}

	public String getContactId() {
		return user.dn;
	}

	public String getDisplayName() {
		return user.displayName;
	}

	public String getCommunityId() {
		return communityId;
	}

	public synchronized String getStatus() {
		return status;
	}

	public synchronized String getStatusMessage() {
		return statusMessage;
	}

	public void setStatus(String newStatus) {
		String old;
		synchronized (this) {
			old = status;
			status = newStatus;
		}
		listeners.firePropertyChange("status", old, newStatus);
	}

	public void setStatusMessage(String newMessage) {
		String old;
		synchronized (this) {
			old = statusMessage;
			statusMessage = newMessage;
		}
		listeners.firePropertyChange("statusText", old, newMessage);
	}

	public synchronized void setDirectoryInfo(DirectoryInfo directoryInfo) {
		this.directoryInfo = directoryInfo;
	}

	/** What setDirectoryInfo was given, for tests to read. */
	public synchronized DirectoryInfo getDirectoryInfo() {
		return directoryInfo;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		listeners.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		listeners.removePropertyChangeListener(listener);
	}

	public String toString() {
		return user.dn;
	}
}
