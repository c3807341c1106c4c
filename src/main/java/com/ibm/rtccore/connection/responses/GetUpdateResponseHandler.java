package com.ibm.rtccore.connection.responses;

import com.ibm.rtccore.HttpRtcController;
import com.ibm.rtccore.connection.ResponseHandler;
import com.ibm.rtccore.event.RtcControllerEvent;

import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;

/**
 * Handles the answer to a getUpdate poll: a 200 hands the method to the controller, 409 and 401 go
 * out as session notifications carrying only the status code, and any other status goes to the
 * controller's error handling.
 */
public class GetUpdateResponseHandler implements ResponseHandler {

	private static final Logger logger = Logger.getLogger(GetUpdateResponseHandler.class.getName());

	private HttpRtcController controller = null;

	public GetUpdateResponseHandler(final HttpRtcController controller) {
		this.controller = controller;
	}

	/**
	 * Response call back to get the result of a previous request for
	 * updates in the joined spaces.
	 */
	public void processResponse(final int statusCode, final HttpMethod method) {
		// Lowered first so that the getUpdate calls below can open a new poll.
		controller.reduceOutstandingGets();
		if (statusCode == HttpStatus.SC_OK) {
			// Polls again right away after every 200 response, whether or not it carried an
			// update.
			controller.processGetUpdateOKResponse(method);
		} else if (statusCode == HttpStatus.SC_CONFLICT) {
			// Only the 409 is logged, and only at info level.
			logger.info("Conflict received on getUpdate");
			controller.getNotificationCenter().notify(this, "SessionPasswordInvalid", 
					new RtcControllerEvent(statusCode));			
		} else if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
			controller.getNotificationCenter().notify(this, "SessionAccessUnauthorized", 
					new RtcControllerEvent(statusCode));			
		} else {
			// Retries after a wait, and once retries are used up all spaces are dropped, so
			// getUpdate stops polling until a space is joined again.
			controller.handleUnknownErrorOccurred(statusCode, method);
		}
	}		
}
