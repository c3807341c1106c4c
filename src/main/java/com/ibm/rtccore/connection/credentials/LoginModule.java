package com.ibm.rtccore.connection.credentials;

import com.ibm.rtccore.connection.IHttpClientManager;
import com.ibm.rtccore.connection.httpclient.LoginResult;

/**
 * A way of logging in to the meeting server through a client manager.
 */
public interface LoginModule {
	/**
	 * Logs in; on success a 'LoginSuccess' notification is sent when shouldSendNotification is
	 * true.
	 */
	public LoginResult login(IHttpClientManager httpClientManager, boolean shouldSendNotification);

	/**
	 * The name placed in the LoginSuccess context, which may differ from
	 * getAuthenticatingUserName().
	 */
	public String getUserName();

	/**
	 * The user name the server authenticates, which may differ from the user name.
	 */
	public String getAuthenticatingUserName();
}
