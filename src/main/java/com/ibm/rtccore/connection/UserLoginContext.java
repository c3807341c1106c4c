/*
 * Carries the name of the user who logged in, fixed at construction, and an email id that stays
 * null until it is set afterwards.
 */
package com.ibm.rtccore.connection;

/**
 * Sent with a LoginSuccess notification: who logged in.
 */
public class UserLoginContext {
	private String userName = null;
	private String userEmailId = null;

	public UserLoginContext(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserEmailId() {
		return userEmailId;
	}

	public void setUserEmailId(String userEmailId) {
		this.userEmailId = userEmailId;
	}
}
