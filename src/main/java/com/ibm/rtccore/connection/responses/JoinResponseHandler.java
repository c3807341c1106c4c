/*
 * Handles the server's answer to one request to join a single named space. A 200 whose body is
 * empty or starts with "rtc4web" counts as joined: the client is unpaused and the controller
 * records the space and marks it joined. Conflict, forbidden and unauthorized each become their
 * own notification, and anything else becomes JoinError; every one of these carries the space
 * name.
 */
package com.ibm.rtccore.connection.responses;

import com.ibm.rtccore.HttpRtcController;
import com.ibm.rtccore.connection.IHttpClientManager;
import com.ibm.rtccore.connection.ResponseHandler;
import com.ibm.rtccore.notificationcenter.NotificationCenter;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;

public class JoinResponseHandler implements ResponseHandler {
	private NotificationCenter notificationCenter = null;
	private String spaceName = null;
	private IHttpClientManager httpClientManager = null;
	private HttpRtcController controller = null;

	public JoinResponseHandler(final NotificationCenter notificationCenter, final String spaceName,
			final IHttpClientManager httpClientManager, final HttpRtcController controller) {
		this.notificationCenter = notificationCenter;
		this.spaceName = spaceName;
		this.httpClientManager = httpClientManager;
		this.controller = controller;
	}

	/**
	 * Response call back to get the result of a previous request to join a space. 
	 */
	public void processResponse(final int statusCode, final HttpMethod method) {
		// The body is read before the status is checked, because success also depends on what the
		// body holds.
		final String response = httpClientManager.getResponseAsString(method);
		// A 200 with any other body falls through to JoinError, the same as an unknown status.
		if (statusCode == HttpStatus.SC_OK && (response.equals("") || response.startsWith("rtc4web"))) {
			/**
			 * The joining of this space has been succesfull.
			 */
			httpClientManager.unpauseClient();
			controller.addJoinedSpace(spaceName);
			controller.setJoined(spaceName, true);
		} else if (statusCode == HttpStatus.SC_CONFLICT) {
			notificationCenter.notify(this, "SessionPasswordInvalid", spaceName);			
		} else if (statusCode == HttpStatus.SC_FORBIDDEN) {
			notificationCenter.notify(this, "SessionAccessForbidden", spaceName);			
		} else if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
			notificationCenter.notify(this, "SessionAccessUnauthorized", spaceName);			
		} else {
			notificationCenter.notify(this, "JoinError", spaceName);
		}
		
	}
	
}
