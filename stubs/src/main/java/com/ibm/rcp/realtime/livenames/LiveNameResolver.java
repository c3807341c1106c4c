/*
 * Stand-in for the IM client's live name resolver (the host program that loads this plug-in; not
 * rebuilt).
 */
package com.ibm.rcp.realtime.livenames;

public interface LiveNameResolver {

	void addLiveNameListener(LiveNameListener listener);

	void removeLiveNameListener(LiveNameListener listener);

	/** Resolves the name; the answer comes later, on another thread, to the listeners. */
	void resolve(String name);

	/** Stops watching these names. */
	void ignore(String[] names);

	void dispose();
}
