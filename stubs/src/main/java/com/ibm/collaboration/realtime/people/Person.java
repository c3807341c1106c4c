/*
 * Stand-in for the IM client's person (the host program that loads this plug-in; not rebuilt).
 * Status changes fire the PropertyChangeEvents "status" and "statusText" with the person as source.
 */
package com.ibm.collaboration.realtime.people;

import com.ibm.rcp.realtime.livenames.LiveName;

import java.beans.PropertyChangeListener;

public interface Person extends LiveName {

	String getCommunityId();

	String getStatus();

	String getStatusMessage();

	void addPropertyChangeListener(PropertyChangeListener listener);

	void removePropertyChangeListener(PropertyChangeListener listener);
}
