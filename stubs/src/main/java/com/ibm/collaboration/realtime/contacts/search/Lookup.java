/*
 * Stand-in for the IM client's directory lookup (the host program that loads this plug-in; not
 * rebuilt).
 */
package com.ibm.collaboration.realtime.contacts.search;

public interface Lookup {

	void addLookupListener(LookupListener listener);

	void removeLookupListener(LookupListener listener);

	/** Looks the name up; the answer comes later, on another thread, to the listeners. */
	void lookup(String name);
}
