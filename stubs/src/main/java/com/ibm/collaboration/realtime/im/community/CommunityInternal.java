/*
 * Stand-in for the IM client's internal view of a community (the host program that loads this
 * plug-in; not rebuilt).
 */
package com.ibm.collaboration.realtime.im.community;

public interface CommunityInternal extends Community {

	void setStatus(String status);

	void setStatus(String status, String statusText);

	String getUsername();

	String getPassword();

	String getLoginToken();
}
