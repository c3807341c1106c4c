/*
 * Stand-in for the IM client's community service (the host program that loads this plug-in; not
 * rebuilt): the one community the user signed in to.
 */
package com.ibm.collaboration.realtime.im.community;

public class Communities implements CommunityServiceInternal {

	private final CommunityInternal community;

	public Communities(CommunityInternal community) {
		this.community = community;
	}

	public CommunityInternal[] getCommunitiesByHost(String host) {
		return community.getHost().equalsIgnoreCase(host) ? new CommunityInternal[] { community }
				: new CommunityInternal[0];
	}

	public CommunityInternal getDefaultCommunityInternal() {
		return community;
	}
}
