package com.ibm.rtccore.connection;

import org.apache.commons.httpclient.HttpMethod;

/**
 * Called back with the status code and the executed method once a request has been answered.
 */
public interface ResponseHandler {
	public void processResponse(int statusCode, HttpMethod method);
}
