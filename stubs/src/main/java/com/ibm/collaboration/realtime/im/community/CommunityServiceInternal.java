/*
 * Stand-in for the IM client's community service (the host program that loads this plug-in; not
 * rebuilt).
 */
package com.ibm.collaboration.realtime.im.community;

public interface CommunityServiceInternal {

	String SERVICE_TYPE = CommunityServiceInternal.class.getName();

	/** The communities on this "host:port", an empty array when none. */
	CommunityInternal[] getCommunitiesByHost(String host);

	CommunityInternal getDefaultCommunityInternal();
}
