/*
 * Stand-in for the IM client's community helper (the host program that loads this plug-in; not
 * rebuilt).
 */
package com.ibm.collaboration.realtime.im.community;

import com.ibm.collaboration.realtime.servicehub.ServiceException;
import com.ibm.collaboration.realtime.servicehub.ServiceHub;

public class CommunityUtil {

	/** The community service, or null when the client has not started. */
	public static CommunityServiceInternal getCommunityMgr() {
		try {
			return (CommunityServiceInternal) ServiceHub.getService(CommunityServiceInternal.SERVICE_TYPE);
		} catch (ServiceException e) {
			return null;
		}
	}

	public static CommunityInternal getDefaultCommunity() {
		CommunityServiceInternal service = getCommunityMgr();
		return service == null ? null : service.getDefaultCommunityInternal();
	}
}
