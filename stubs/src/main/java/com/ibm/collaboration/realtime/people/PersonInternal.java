/*
 * Stand-in for the IM client's internal view of a person (the host program that loads this
 * plug-in; not rebuilt).
 */
package com.ibm.collaboration.realtime.people;

import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;

public interface PersonInternal extends Person {

	void setDirectoryInfo(DirectoryInfo directoryInfo);
}
