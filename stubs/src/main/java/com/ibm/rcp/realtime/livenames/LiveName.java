/*
 * Stand-in for the IM client's live name (the host program that loads this plug-in; not rebuilt).
 */
package com.ibm.rcp.realtime.livenames;

public interface LiveName {

	/** The contact id (dn). */
	String getContactId();

	String getDisplayName();
}
