/*
 * Stand-in for the IM client's live name service (the host program that loads this plug-in; not
 * rebuilt).
 */
package com.ibm.rcp.realtime.livenames;

public interface LiveNameService {

	String SERVICE_TYPE = LiveNameService.class.getName();

	/** The live name this name was resolved to before, or null. */
	LiveName getResolvedLiveName(String name);

	LiveNameResolver getLiveNameResolver();
}
