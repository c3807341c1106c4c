/*
 * Stand-in for the IM client's directory lookup listener (the host program that loads this
 * plug-in; not rebuilt).
 */
package com.ibm.collaboration.realtime.contacts.search;

public interface LookupListener {

	void handleLookupEvent(LookupEvent event);
}
