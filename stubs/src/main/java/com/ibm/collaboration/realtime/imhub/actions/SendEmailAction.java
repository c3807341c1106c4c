/*
 * Stand-in for the IM client's "send e-mail" action (the host program that loads this plug-in; not
 * rebuilt). Running it records the persons it would mail in sent; it sends nothing.
 */
package com.ibm.collaboration.realtime.imhub.actions;

import com.ibm.collaboration.realtime.people.Person;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SendEmailAction {

	/** The persons of each e-mail sent, oldest first. */
	public static final List<Person[]> sent = Collections.synchronizedList(new ArrayList<Person[]>());

	/** The persons the e-mail goes to. */
	public Person[] getAllPersons() {
		return new Person[0];
	}

	public void run() {
		sent.add(getAllPersons());
	}
}
