/*
 * Stand-in for the IM client's internal people service (the host program that loads this plug-in;
 * not rebuilt).
 */
package com.ibm.collaboration.realtime.people;

public interface PeopleServiceInternal extends PeopleService {

	PersonInternal getPerson(String contactId, String communityId, boolean create, boolean internal);
}
