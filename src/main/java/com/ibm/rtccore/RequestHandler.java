package com.ibm.rtccore;

/**
 * Told whether a change sent to a space's container was accepted by the server.
 */
public interface RequestHandler {
	public void success();

	/**
	 * Receives the status code and message of a rejected change.
	 */
	public void error(int statusCode, String message);
}
