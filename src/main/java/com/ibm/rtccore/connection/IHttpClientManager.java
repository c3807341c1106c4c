package com.ibm.rtccore.connection;

import com.ibm.rtccore.connection.httpclient.LoginResult;
import com.ibm.rtccore.notificationcenter.NotificationCenter;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;

/**
 * The connection to the server that controllers and login modules send their requests through.
 */
public interface IHttpClientManager {
	public LoginResult login();

	public HttpClient getHttpClient();

	public NotificationCenter getNotificationCenter();

	/**
	 * The login modules set this to true only after the server has accepted the token or the
	 * credentials.
	 */
	public void setLoggedIn(boolean loggedIn);

	/**
	 * Returns nothing; the user name and password login calls it right after marking the manager
	 * logged in.
	 */
	public void getTimeToLiveForLTPATokens();

	public String getUserName();

	/**
	 * When this returns null, the user name and password login sends an empty j_password.
	 */
	public String getUserPassword();

	/**
	 * Sent as the destination's j_password when the user name and password login goes through a
	 * reverse proxy.
	 */
	public String getDestinationPassword();

	public String getProxySuffixPath();

	public int execMethod(HttpMethod method, ResponseHandler responseHandler);

	public void post(HttpMethod method, ResponseHandler responseHandler);

	public void get(HttpMethod method, ResponseHandler responseHandler);

	/**
	 * Drops the update requests still queued; the dispatcher keeps running.
	 */
	public void clearGetDispatcher();

	public void pauseClient();

	public void unpauseClient();

	public String getResponseAsString(HttpMethod method);
}
