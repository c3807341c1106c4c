package com.ibm.rtc.web.utils;

import com.ibm.collaboration.realtime.people.Person;

import java.beans.PropertyChangeListener;

/**
 * The persons one window watches for awareness, the name each was registered under (same index),
 * and the listener added to each of them.
 */
public class RegisteredPersonListener {
	public String mWindowUid;
	/**
	 * mPersons and mNames must stay the same length, paired by index.
	 */
	public Person[] mPersons;
	public String[] mNames;
	public PropertyChangeListener mListener;
}
