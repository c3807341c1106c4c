/*
 * Stand-in for the IM client's signed-in community (the host program that loads this plug-in; not
 * rebuilt). It holds what the host signed in with; its id is its host. The user's own status is
 * set on the community and seen on the user's person. While signed out, its directory and the
 * live name resolver leave questions unanswered.
 */
package com.ibm.collaboration.realtime.im.community;

import com.ibm.collaboration.realtime.contacts.search.Directory;
import com.ibm.collaboration.realtime.contacts.search.DirectoryServiceFactory;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.PersonImpl;

public class CommunityImpl implements CommunityInternal {

	private final String host;
	private final String userName;
	private final String password;
	private final String loginToken;
	private final Directory directory = new Directory();
	private volatile boolean signedIn = true;
	private String status = "";
	private String statusText = "";

	public CommunityImpl(String host, String userName, String password, String loginToken) {
		this.host = host;
		this.userName = userName;
		this.password = password;
		this.loginToken = loginToken;
	}

	public String getId() {
		return host;
	}

	public String getHost() {
		return host;
	}

	public String getUsername() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getLoginToken() {
		return loginToken;
	}

	public Object getService(String serviceType) {
		return DirectoryServiceFactory.SERVICE_TYPE.equals(serviceType) ? directory : null;
	}

	public Object getRtcSession() {
		return this;
	}

	public boolean isSignedIn() {
		return signedIn;
	}

	public void setSignedIn(boolean signedIn) {
		this.signedIn = signedIn;
	}

	public synchronized String getStatus() {
		return status;
	}

	public synchronized String getStatusText() {
		return statusText;
	}

	public void setStatus(String status) {
		setStatus(status, getStatusText());
	}

	public void setStatus(String status, String statusText) {
		synchronized (this) {
			this.status = status;
			this.statusText = statusText;
		}
		PersonImpl self = (PersonImpl) PeopleUtil.getPerson(userName, getId(), false);
		if (self != null) {
			self.setStatus(status);
			self.setStatusMessage(statusText);
		}
	}
}
