/*
 * Stand-in for the IM client's directory entry details (the host program that loads this plug-in;
 * not rebuilt).
 */
package com.ibm.collaboration.realtime.contacts.search;

public class DirectoryInfo {

	public final String email;

	public DirectoryInfo(String email) {
		this.email = email;
	}
}
