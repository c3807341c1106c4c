/*
 * Stand-in for the IM client's directory service factory (the host program that loads this
 * plug-in; not rebuilt).
 */
package com.ibm.collaboration.realtime.contacts.search;

public interface DirectoryServiceFactory {

	String SERVICE_TYPE = DirectoryServiceFactory.class.getName();

	/** The directory of the community signed in with this session. */
	DirectoryService getDirectoryService(Object rtcSession);
}
