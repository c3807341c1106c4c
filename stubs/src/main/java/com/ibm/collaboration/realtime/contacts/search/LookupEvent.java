/*
 * Stand-in for the IM client's directory lookup answer (the host program that loads this plug-in;
 * not rebuilt): the hits, or null hits and the failed names when nothing matched.
 */
package com.ibm.collaboration.realtime.contacts.search;

public class LookupEvent {

	private final String lookupName;
	private final ContactInfo[] contactInfos;
	private final String[] failedNames;

	public LookupEvent(String lookupName, ContactInfo[] contactInfos, String[] failedNames) {
		this.lookupName = lookupName;
		this.contactInfos = contactInfos;
		this.failedNames = failedNames;
	}

	public String getLookupName() {
		return lookupName;
	}

	public ContactInfo[] getContactInfos() {
		return contactInfos;
	}

	public String[] getFailedNames() {
		return failedNames;
	}
}
