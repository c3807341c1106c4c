/*
 * Stand-in for the IM client's people service (the host program that loads this plug-in; not
 * rebuilt). The people are the users of stubs/users.txt, one object per user and community for
 * the life of the program. The chat windows it is asked to open are kept in conversations.
 */
package com.ibm.collaboration.realtime.people;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.Users;

public class PeopleServiceImpl implements PeopleServiceInternal {

	/** The persons a chat window was opened with, oldest first. */
	public static final List<Person> conversations = Collections.synchronizedList(new ArrayList<Person>());

	private static final Map<String, PersonImpl> people = new ConcurrentHashMap<String, PersonImpl>();

	/** The creation flags are taken and not used: every known user has a person already. */
	public PersonInternal getPerson(String contactId, String communityId, boolean create, boolean internal) {
		Users.User user = contactId == null ? null : Users.find(contactId);
		if (user == null) {
			return null;
		}
		return people.computeIfAbsent(user.dn + "|" + communityId, key -> new PersonImpl(user, communityId));
	}

	public Person getPerson(String contactId, String communityId, boolean create) {
		return getPerson(contactId, communityId, create, false);
	}

	public void createConversation(Person person) {
		conversations.add(person);
	}

	/** Nothing to refresh: the persons live in memory and always hold their current status. */
	public void refreshWatch(Person person) {
	}
}
