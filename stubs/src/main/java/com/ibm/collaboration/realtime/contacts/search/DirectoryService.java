/*
 * Stand-in for the IM client's directory service (the host program that loads this plug-in; not
 * rebuilt).
 */
package com.ibm.collaboration.realtime.contacts.search;

public interface DirectoryService {

	Lookup createUserLookup();
}
