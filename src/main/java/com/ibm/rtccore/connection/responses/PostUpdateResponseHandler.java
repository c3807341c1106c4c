/*
 * Turns the answer to a posted update into two reports. First the request's own handler, if one
 * was given, is told of success or error. Then, for any status other than 200, a notification
 * follows: it is named after the status (conflict, unauthorized, forbidden), or it is UpdateError
 * with the code wrapped in an event.
 */
package com.ibm.rtccore.connection.responses;

import com.ibm.rtccore.RequestHandler;
import com.ibm.rtccore.connection.ResponseHandler;
import com.ibm.rtccore.event.RtcControllerEvent;
import com.ibm.rtccore.notificationcenter.NotificationCenter;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;

/**
 * Implements the <code>ResponseHandler</code> to get details of whether an
 * update previously sent was successfully posted to the server.
 */
public class PostUpdateResponseHandler implements ResponseHandler {

	private static final Logger logger = Logger.getLogger(PostUpdateResponseHandler.class.getName());

	private NotificationCenter notificationCenter = null;
	private RequestHandler handler = null;
	
	/**
	 * Constructor.
	 */
	public PostUpdateResponseHandler(final NotificationCenter notificationCenter, final RequestHandler handler) {
		this.notificationCenter = notificationCenter;
		this.handler = handler;
	}
	/**
	 * Call back when the response is received.
	 */
	public void processResponse(final int statusCode, final HttpMethod method) {
		// The handler is optional; without one, only the notifications below are sent.
		if (handler != null) {
			try {
				if (statusCode == HttpStatus.SC_OK) {
					handler.success();
				} else {
					// The message is always empty, so a handler learns only the status code.
					handler.error(statusCode, "");
				}
			} catch (final Throwable exception) {// a failing handler is only logged
				logger.log(Level.SEVERE, "processResponse", exception);
			}
		}
		// This runs even when the handler threw, because the throwable was caught and logged
		// above.
		if (statusCode != HttpStatus.SC_OK) {
			if (statusCode == HttpStatus.SC_CONFLICT) {
				notificationCenter.notify(this, "SessionPasswordInvalid", null);			
			} else if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
				notificationCenter.notify(this, "SessionAccessUnauthorized", null);			
			} else if (statusCode == HttpStatus.SC_FORBIDDEN) {
				notificationCenter.notify(this, "SessionAccessForbidden", null);			
			} else {
				notificationCenter.notify(this, "UpdateError", 
						new RtcControllerEvent(statusCode));
			}
		}			
		
	}
	
}
