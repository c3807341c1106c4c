/*
 * Stand-in for the IM client's people helper (the host program that loads this plug-in; not
 * rebuilt).
 */
package com.ibm.collaboration.realtime.people;

import com.ibm.collaboration.realtime.servicehub.ServiceException;
import com.ibm.collaboration.realtime.servicehub.ServiceHub;

public class PeopleUtil {

	/** The people service, or null when the client has not started. */
	public static PeopleServiceInternal getPeopleService() {
		try {
			return (PeopleServiceInternal) ServiceHub.getService(PeopleService.SERVICE_TYPE);
		} catch (ServiceException e) {
			return null;
		}
	}

	public static Person getPerson(String contactId, String communityId, boolean create) {
		PeopleServiceInternal service = getPeopleService();
		return service == null ? null : service.getPerson(contactId, communityId, create);
	}

	public static PersonInternal getPerson(String contactId, String communityId, boolean create, boolean internal) {
		PeopleServiceInternal service = getPeopleService();
		return service == null ? null : service.getPerson(contactId, communityId, create, internal);
	}
}
