/*
 * Stand-in for the IM client's people service (the host program that loads this plug-in; not
 * rebuilt).
 */
package com.ibm.collaboration.realtime.people;

public interface PeopleService {

	String SERVICE_TYPE = PeopleService.class.getName();

	/** The person with this contact id (login id, e-mail or dn) in the community, or null. */
	Person getPerson(String contactId, String communityId, boolean create);

	/** Opens a chat window with the person. */
	void createConversation(Person person);

	void refreshWatch(Person person);
}
