package com.ibm.rtccore.connection.httpclient;

import org.apache.commons.httpclient.HttpMethod;

/**
 * The outcome of a login request: the method sent, its status code (0 when no answer came), the
 * exception it threw, and whether the login went by token.
 */
public class LoginResult {
	public HttpMethod method = null;
	public int statusCode = 0;
	public Exception executionException = null;
	/**
	 * Defaults to false, so a result that never sets it does not count as a token login.
	 */
	public boolean tokenHandlingNeeded = false;
}
