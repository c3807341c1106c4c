/*
 * Stand-in for the IM client's service hub (the host program that loads this plug-in; not
 * rebuilt). The services live in memory; startClient is the host's set-up: it signs one user in
 * to one community and registers the people, community and live name services.
 */
package com.ibm.collaboration.realtime.servicehub;

import com.ibm.collaboration.realtime.im.community.Communities;
import com.ibm.collaboration.realtime.im.community.CommunityImpl;
import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.CommunityServiceInternal;
import com.ibm.collaboration.realtime.people.PeopleService;
import com.ibm.collaboration.realtime.people.PeopleServiceImpl;
import com.ibm.rcp.realtime.livenames.LiveNameService;
import com.ibm.rcp.realtime.livenames.LiveNames;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceHub {

	private static final Map<String, Object> services = new ConcurrentHashMap<String, Object>();

	public static Object getService(String serviceType) throws ServiceException {
		Object service = services.get(serviceType);
		if (service == null) {
			throw new ServiceException("no service " + serviceType);
		}
		return service;
	}

	/**
	 * The host's set-up: signs userName in to the community on host ("127.0.0.1:port"), holding
	 * the password and login token it is given, and registers the client's services. A later call
	 * replaces the client; the people stay the same objects.
	 */
	public static synchronized CommunityInternal startClient(String host, String userName, String password,
			String loginToken) {
		CommunityImpl community = new CommunityImpl(host, userName, password, loginToken);
		services.put(CommunityServiceInternal.SERVICE_TYPE, new Communities(community));
		services.put(PeopleService.SERVICE_TYPE, new PeopleServiceImpl());
		services.put(LiveNameService.SERVICE_TYPE, new LiveNames());
		return community;
	}
}
