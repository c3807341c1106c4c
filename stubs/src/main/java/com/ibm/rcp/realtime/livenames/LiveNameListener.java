/*
 * Stand-in for the IM client's live name listener (the host program that loads this plug-in; not
 * rebuilt).
 */
package com.ibm.rcp.realtime.livenames;

public interface LiveNameListener {

	void resolveFailed(String lookupName, String communityId);

	void statusChanged(String lookupName, LiveName liveName);
}
