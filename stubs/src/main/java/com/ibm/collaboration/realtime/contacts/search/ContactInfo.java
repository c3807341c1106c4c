/*
 * Stand-in for the IM client's directory search hit (the host program that loads this plug-in; not
 * rebuilt).
 */
package com.ibm.collaboration.realtime.contacts.search;

public class ContactInfo {

	private final String id;
	private final String communityId;
	private final DirectoryInfo directoryInfo;

	public ContactInfo(String id, String communityId, DirectoryInfo directoryInfo) {
		this.id = id;
		this.communityId = communityId;
		this.directoryInfo = directoryInfo;
	}

	/** The contact id (dn). */
	public String getId() {
		return id;
	}

	public String getCommunityId() {
		return communityId;
	}

	public DirectoryInfo getDirectoryInfo() {
		return directoryInfo;
	}
}
