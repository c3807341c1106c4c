/*
 * Stand-in for the IM client's community (the host program that loads this plug-in; not rebuilt).
 */
package com.ibm.collaboration.realtime.im.community;

public interface Community {

	String getId();

	/** "host:port" of the community server. */
	String getHost();

	/** The community's own service of this type (the directory), or null. */
	Object getService(String serviceType);

	/** The session the community is signed in with. */
	Object getRtcSession();
}
