package com.ibm.rtccore;

import com.ibm.rtccore.connection.HttpClientManager;
import com.ibm.rtccore.connection.ResponseHandler;
import com.ibm.rtccore.event.RtcControllerEvent;
import com.ibm.rtccore.notificationcenter.NotificationCenter;
import com.ibm.rtccore.util.AbstractCommand;
import com.ibm.rtccore.util.CommandDispatcher;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;

/**
 * HTTP implementation of the controller: joins, leaves and container changes go out as requests
 * through the client manager, and joined spaces are polled for JSON updates with at most one
 * update request outstanding at a time.
 */
public class HttpRtcController extends AbstractRtcController {

	private static final Logger logger = Logger.getLogger(HttpRtcController.class.getName());
	
	/**
	 * The format in which updates are requested from the RTC server.
	 */
	private static final String UPDATE_FORMAT = "json";
	/**
	 * Sent as the "method" value so the server reads the request as a put even when it arrives as
	 * a POST.
	 */
	private static final String PUT_METHOD = "put";
	private static final String DELETE_METHOD = "delete";
	
	/**
	 * Indicates the URL that is used to login a user to Websphere Application server.
	 */
	private String loginUrlPrefix = "/j_security_check";
	/**
	 * Indicates the begining of the URL string that is prefixed
	 * with the hostname:port that is used to update the meeting controller information
	 * on the server such as it gets the update.
	 */
	private String updateUrlPrefix = "/rtc/RTCServlet/";
	/**
	 * Indicates the begining of the URL string that is prefixed
	 * with the hostname:port that is used to update list containers on the server.
	 */
	private String listUrlPrefix = "/rtc/list/";
	/**
	 * Indicates the begining of the URL string that is prefixed
	 * with the hostname:port that is used to update channel on the server.
	 */
	private String channelUrlPrefix = "/rtc/channel/";
	/**
	 * Indicates the begining of the URL string that is prefixed
	 * with the hostname:port that is used to update map containers on the server.
	 */
	private String mapUrlPrefix = "/rtc/map/";
	
	/**
	 * The <code>HttpClient</code> that encapsulates the Apache HTTPClient
	 * to send and receive messages from RTC.
	 */
	private HttpClientManager httpClientManager = null;
	/**
	 * Indicates the number of times the client should retry the request
	 * to get updates from the server.
	 */
	private int updateRetry = 5;
	/**
	 * Indicates the number of times the client has retried the request
	 * to get updates from the server.
	 */
	private int updateRetryCount = 0;
	
	private CommandDispatcher commandDispatcher = null;
	
	/**
	 * When false, writes are sent as PUT or DELETE with their fields and the space password in the
	 * query string instead of a POST body.
	 */
	private boolean postSupported = true;
	
	/**
	 * Raised before each update request and lowered when its response arrives; getUpdate only
	 * polls while this is zero or less, which keeps a single long poll open.
	 */
	private int numberOfOutstandingGets = 0;
	
	/**
	 * Constructor.
	 */
	public HttpRtcController(int updateRetry, boolean postSupported, 
			final HttpClientManager httpClientManager, final NotificationCenter notificationCenter, 
			final CommandDispatcher commandDispatcher) {
		this(updateRetry, httpClientManager, notificationCenter, commandDispatcher);
		this.postSupported = postSupported;
	}
	
	/**
	 * Constructor.
	 */
	public HttpRtcController(final int updateRetry, 
			final HttpClientManager httpClientManager, final NotificationCenter notificationCenter, 
			final CommandDispatcher commandDispatcher) {
		// Updates from this controller are always decoded from JSON, matching the format requested
		// in getUpdate.
		super(notificationCenter, new JsonUpdateEncoder());
		this.httpClientManager = httpClientManager;
		this.updateRetry = updateRetry;
		this.commandDispatcher = commandDispatcher;
	}
	
	/**
	 * This function signs the user in
	 * to get server cookies. 
	 */
	public void login() {
		httpClientManager.login();
	}
	
	/**
	 * Same request as join, but without the abortUpdate that join sends afterwards.
	 */
	public void rejoin(final String spaceName, final String spacePassword, final String displayName) {
		super.rejoin(spaceName, spacePassword);
		String joinUrl = "";
    	// With a proxy suffix every URL gets that path in front, so "/rtc/RTCServlet/lab/user?..."
    	// becomes suffix + that string.
    	if (httpClientManager.getProxySuffixPath() != null) {
    		joinUrl = httpClientManager.getProxySuffixPath() + updateUrlPrefix +
				urlEncode(spaceName) + "/user?userName=" + urlEncode(httpClientManager.getUserName());
    		if (displayName != null) {
    			joinUrl += "&displayName=" + urlEncode(displayName);
    		}
    		joinUrl += "&method=" + PUT_METHOD;
    	} else {
    		joinUrl = updateUrlPrefix + urlEncode(spaceName) + "/user?userName=" + 
				urlEncode(httpClientManager.getUserName());
    		if (displayName != null) {
    			joinUrl += "&displayName=" + urlEncode(displayName);
    		}
    		joinUrl += "&method=" + PUT_METHOD;
    	}
    	
    	// The password is appended after "&method=put", so the query must already hold at least
    	// one parameter.
    	joinUrl = this.appendSpacePasswordToUrl(joinUrl, spaceName);
		final HttpMethod join = new PutMethod(joinUrl);
    	join.addRequestHeader("Content-Type","text/html; charset=UTF-8"); 
    	// The join response sets cookies, which later requests rely on, so the compatibility
    	// cookie policy is used for it.
    	join.getParams().setCookiePolicy("compatibility");
    	/**
    	 * Indicate that we are now waiting for the response before we can
    	 * register as a meeting listener.
    	 */
    	httpClientManager.execMethod(join, new JoinResponse(spaceName));
		
		
	}

	/**
	 * This function joins the client to 
	 * to join a meeting by hooking up with 
	 * the web server and registering itself as a listener.
	 */
	public void join(final String spaceName, final String spacePassword, final String displayName) {
		super.join(spaceName, spacePassword);
		String joinUrl = "";
    	if (httpClientManager.getProxySuffixPath() != null) {
    		joinUrl = httpClientManager.getProxySuffixPath() + updateUrlPrefix +
				urlEncode(spaceName) + "/user?userName=" + urlEncode(httpClientManager.getUserName());
    		if (displayName != null) {
    			joinUrl += "&displayName=" + urlEncode(displayName);
    		}
    		joinUrl += "&method=" + PUT_METHOD;
    	} else {
    		joinUrl = updateUrlPrefix + urlEncode(spaceName) + "/user?userName=" + 
				urlEncode(httpClientManager.getUserName());
    		if (displayName != null) {
    			joinUrl += "&displayName=" + urlEncode(displayName);
    		}
    		joinUrl += "&method=" + PUT_METHOD;
    	}
    	
    	joinUrl = this.appendSpacePasswordToUrl(joinUrl, spaceName);
		final HttpMethod join = new PutMethod(joinUrl);
    	join.addRequestHeader("Content-Type","text/html; charset=UTF-8"); 
    	join.getParams().setCookiePolicy("compatibility");
    	/**
    	 * Indicate that we are now waiting for the response before we can
    	 * register as a meeting listener.
    	 */
    	httpClientManager.execMethod(join, new JoinResponse(spaceName));
		/**
    	 * Before we hookup to listen for changes in the space, notify
    	 * the server that we are no longer listening.
		 */
		abortUpdate(spaceName);
	}
	
	/**
	 * Asks the server to end the open update request for the space; the response is only logged,
	 * and the outstanding-get count is not lowered here.
	 */
	public void abortUpdate(final String spaceName) {
		String abortUpdateUrl = "";
    	if (httpClientManager.getProxySuffixPath() != null) {
    		abortUpdateUrl = httpClientManager.getProxySuffixPath() + updateUrlPrefix +
				urlEncode(spaceName) + "/endUpdate";
    	} else {
    		abortUpdateUrl = updateUrlPrefix + urlEncode(spaceName) + "/endUpdate";
    	}
		final HttpMethod abortUpdate = new PutMethod(abortUpdateUrl);
		httpClientManager.execMethod(abortUpdate, new ResponseHandler() {
			public void processResponse(final int statusCode, final HttpMethod response) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST, "processResponse decrement outstanding gets: " +
							numberOfOutstandingGets);
				}
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("Abort Update response: " + statusCode);
				}
			}
		});

    	
	}

	/**
	 * This function removes the client from the space on
	 * the web server and removes itself as a listener.
	 */
	@Override
	public void leave(final String spaceName) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(HttpRtcController.class.getName(), "leave");
		}
		// A space that is not joined is left without any request.
		if (isJoined(spaceName)) {
			// Requests are paused so the abort, local leave and delete go out in this order before
			// polling resumes.
			httpClientManager.pauseClient();
			this.abortUpdate(spaceName);
			super.leave(spaceName);
			if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "leave decrement outstanding gets: " +
						numberOfOutstandingGets);
			}

			String leaveUrl = null;
	    	if (httpClientManager.getProxySuffixPath() != null) {
	    		leaveUrl = httpClientManager.getProxySuffixPath() + updateUrlPrefix +
					urlEncode(spaceName) + "/user?userName=" + urlEncode(httpClientManager.getUserName()) +
					"&method=" + DELETE_METHOD;
	    	} else {
	    		leaveUrl = updateUrlPrefix + urlEncode(spaceName) + "/user?userName=" + 
					urlEncode(httpClientManager.getUserName()) + "&method=" + DELETE_METHOD;
	    	}
			final HttpMethod leaveMeeting = new DeleteMethod(leaveUrl);
			httpClientManager.execMethod(leaveMeeting);
			httpClientManager.unpauseClient();
		}		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(HttpRtcController.class.getName(), "leave");
		}		
	}
	
	/**
	 * This function send a message out to
	 * the meeting.
	 */
	public void sendMessage(final String spaceName, final String channelName, final String message, 
			final RequestHandler handler) {
		// The method field is sent in the body as well as chosen by the request type, so both POST
		// and PUT/DELETE forms tell the server the operation.
		final NameValuePair[] data = {
		    new NameValuePair("method", PUT_METHOD),
		    new NameValuePair("value", message)}; 
		postMethod(channelUrlPrefix, PUT_METHOD, spaceName, channelName, data, handler);
	}
	
	/**
	 * Adds a value to a specified list container.
	 */
	public void addListEntry(final String spaceName, final String containerName, final String value, final RequestHandler handler) {
		final NameValuePair[] data = {
		    new NameValuePair("method", PUT_METHOD),
		    new NameValuePair("value", value)}; 
		postMethod(listUrlPrefix, PUT_METHOD, spaceName, containerName, data, handler);
	}

	
	/**
	 * Removes a value to a specified list container.
	 * 
	 */
	public void removeListEntry(final String spaceName, final String containerName, final String value, final RequestHandler handler) {
		final NameValuePair[] data = {
		    new NameValuePair("method", DELETE_METHOD),
		    new NameValuePair("value", value)}; 
		postMethod(listUrlPrefix, DELETE_METHOD, spaceName, containerName, data, handler);
	}

	/**
	 * Updates a value in a specified map container.
	 */
	public void updateMapEntry(final String spaceName, final String containerName, final String elementName, final String value, final RequestHandler handler) {
		final NameValuePair[] data = {
			new NameValuePair("method", PUT_METHOD),
			new NameValuePair("key", elementName),
		    new NameValuePair("value", value)}; 
		postMethod(mapUrlPrefix, PUT_METHOD, spaceName, containerName, data, handler);
	}
	
	/**
	 * Removes a value in a specified map container.
	 */
	public void removeMapEntry(final String spaceName, final String containerName, final String elementName, final RequestHandler handler) {
		final NameValuePair[] data = {
			new NameValuePair("method", DELETE_METHOD),
			new NameValuePair("key", elementName)}; 
		postMethod(mapUrlPrefix, DELETE_METHOD, spaceName, containerName, data, handler);
	}
	
	/**
	 * Remove's everything from the map.
	 */
	public void removeMap(final String spaceName, final String containerName) {
		// No data and no handler: the POST body is null, and without POST support the query string
		// ends at "?".
		postMethod(mapUrlPrefix, DELETE_METHOD, spaceName, containerName, null, null);
	}
	

	
	/**
	 * Builds servicePrefix + space + "/" + container, e.g. "/rtc/map/lab/colors", and sends it as
	 * a POST with the data as its body, or else as a PUT or DELETE chosen by method.
	 */
	protected void postMethod(final String servicePrefix, final String method, final String spaceName,
			final String containerName, final NameValuePair[] data, final RequestHandler handler) {
		String url = null;
		if (httpClientManager.getProxySuffixPath() != null) {
    		url = httpClientManager.getProxySuffixPath() + servicePrefix +
    			urlEncode(spaceName) + "/" + urlEncode(containerName);
		} else {
			url = servicePrefix + urlEncode(spaceName) + "/" + urlEncode(containerName);
		}
		HttpMethod post = null;
		if (postSupported) {
			post = new PostMethod(url);
			((PostMethod)post).setRequestBody(data);				
		} else {
			// Parameters go first and the password after, e.g.
			// "/rtc/list/lab/x?method=put&value=a" followed by the password part.
			url = appendSpacePasswordToUrl(appendQueryStringParameters(url, data), spaceName);
			// Any method other than put is sent as a DELETE.
			if (method.equals(PUT_METHOD)) {
				post = new PutMethod(url);
			} else {
				post = new DeleteMethod(url);
			}
		}
		httpClientManager.post(post, new UpdateResponse(handler, spaceName));
		
	}
	
	/**
	 * Adds "?" only when missing, then joins encoded pairs with "&"; with null data the result is
	 * url + "?".
	 */
	protected String appendQueryStringParameters(final String url, final NameValuePair[] data) {
		final StringBuffer adjustedUrl = new StringBuffer(url);
		if (!url.endsWith("?")) {
			adjustedUrl.append("?");
		}
		if (data != null) {
			for (int index = 0; index < data.length; index++) {
				if (index > 0) {
					adjustedUrl.append("&");
				}
				adjustedUrl.append(urlEncode(data[index].getName()));
				adjustedUrl.append("=");
				adjustedUrl.append(urlEncode(data[index].getValue()));
			}
		}
		return adjustedUrl.toString();	
	}
	
	/**
	 * This function makes the method that returns
	 * all the changes that occurred and displays to user
	 */
	@Override
	protected void getUpdate() {
		// No poll without a joined space, and none while another is outstanding; a response
		// handler calls this again to continue.
		if (getJoinedSpaceCount() > 0 && numberOfOutstandingGets <= 0) {
			String getUpdateUrl = null;
			if (httpClientManager.getProxySuffixPath() != null) {
				getUpdateUrl = httpClientManager.getProxySuffixPath() + "/rtc/RTCServlet?format=" + UPDATE_FORMAT;
			} else {
				getUpdateUrl = "/rtc/RTCServlet?format=" + UPDATE_FORMAT;
			}
			final GetMethod updateMethod = new GetMethod(getUpdateUrl);
			numberOfOutstandingGets += 1;
			httpClientManager.get(updateMethod, new GetUpdateResponse());
		}
	}
	
	/**
	 * Delivers an update string received from the server
	 * and resets the retry count.
	 * 
	 * @param updateString
	 */
	protected void processUpdate(final String updateString) {
		try {
			/**
			 * We have been successful so reset the count back to 0.
			 */
			updateRetryCount = 0;
			deliverUpdate(updateString);
		} catch (final IOException exception) {
			logger.log(Level.SEVERE, "processUpdate", exception);
		}
		
	}
	
	/**
	 * Implements the <code>ResponseHandler</code> to get details of whether an
	 * update previously sent was successfully posted to the server.
	 */
	class UpdateResponse implements ResponseHandler {
		private RequestHandler handler = null;
		private String spaceName = null;
		
		/**
		 * Constructor.
		 */
		public UpdateResponse(final RequestHandler handler, final String spaceName) {
			this.handler = handler;
			this.spaceName = spaceName;
		}
		/**
		 * Call back when the response is received.
		 */
		public void processResponse(final int statusCode, final HttpMethod method) {
			if (handler != null) {
				try {
					if (statusCode == 200) {
						handler.success();
					} else {
						handler.error(statusCode, ""); // TODO: Handle error response
					}
				} catch (final Throwable exception) {// a failing handler is only logged
					logger.log(Level.SEVERE, "processResponse", exception);
				}
			}
			if (statusCode != 200) {
				if (statusCode == 409) {
					getNotificationCenter().notify(this, "SessionPasswordInvalid", spaceName);			
				} else if (statusCode == 401) {
					getNotificationCenter().notify(this, "SessionAccessUnauthorized", spaceName);			
				} else if (statusCode == 403) {
					getNotificationCenter().notify(this, "SessionAccessForbidden", spaceName);			
				} else {
					getNotificationCenter().notify(this, "UpdateError", 
							new RtcControllerEvent(statusCode));
				}
			}			
			
		}
		
	}
	
	class GetUpdateResponse implements ResponseHandler {
		/**
		 * Response call back to get the result of a previous request for
		 * updates in the joined spaces.
		 */
		public void processResponse(final int statusCode, final HttpMethod method) {
			// Lowered first so that the getUpdate calls below can open a new poll.
			numberOfOutstandingGets -= 1;
			if (statusCode == 200) {
				final String updateString = httpClientManager.getResponseAsString(method);
				// An empty body or one starting with "rtc4web" carries no update and is not
				// decoded.
				if (!updateString.equals("") && updateString.startsWith("rtc4web") == false) {
					/**
					 * Making the update a command will keep the processing of the update
					 * on one thread. Also, if the update takes a long time............
					 * Putting it as a command will cause it to be put on the queue
					 * and not held up here when the update gets big.
					 */
					commandDispatcher.postCommand(new UpdateCommand(updateString));
				}
				// Polls again right away after every 200 response, whether or not it carried an
				// update.
				getUpdate();				
			} else if (statusCode == 409) {
				logger.info("Conflict received on getUpdate");
				getNotificationCenter().notify(this, "SessionPasswordInvalid", 
						new RtcControllerEvent(statusCode));			
			} else if (statusCode == 401) {
				getNotificationCenter().notify(this, "SessionAccessUnauthorized", 
						new RtcControllerEvent(statusCode));			
			} else if (updateRetryCount < updateRetry) {
				updateRetryCount += 1;
				logger.info("Retry Update " + updateRetryCount);
				try {
					// This sleeps on the thread that runs the response callback.
					Thread.sleep(5000);
				} catch (final InterruptedException exception) {
					exception.printStackTrace();
				}
				getUpdate();
			} else {
				// Once retries are used up all spaces are dropped, so getUpdate stops polling
				// until a space is joined again.
				clearJoinedSpaces();
				getNotificationCenter().notify(this, "UpdateError", 
						new RtcControllerEvent(statusCode));							
			}
		}		
	}
	
	class JoinResponse implements ResponseHandler {
		private String spaceName = null;
		
		public JoinResponse(final String spaceName) {
			this.spaceName = spaceName;
		}
		
		/**
		 * Response call back to get the result of a previous request to join a space. 
		 */
		public void processResponse(final int statusCode, final HttpMethod method) {
			final String response = httpClientManager.getResponseAsString(method);
			// A successful join answers with an empty body or one starting with "rtc4web"; a 200
			// carrying anything else is reported as a JoinError.
			if (statusCode == 200 && (response.equals("") || response.startsWith("rtc4web"))) {
				/**
				 * The joining of this space has been succesfull.
				 */
				httpClientManager.unpauseClient();
				addJoinedSpace(spaceName);
				setJoined(spaceName, true);
			} else if (statusCode == 409) {
				getNotificationCenter().notify(this, "SessionPasswordInvalid", spaceName);			
			} else if (statusCode == 403) {
				getNotificationCenter().notify(this, "SessionAccessForbidden", spaceName);			
			} else if (statusCode == 401) {
				getNotificationCenter().notify(this, "SessionAccessUnauthorized", spaceName);			
			} else {
				getNotificationCenter().notify(this, "JoinError", spaceName);
			}
			
		}
		
	}
	
	/**
	 * This command is added to the command queue when an update comes in
	 * from the server.
	 */
	class UpdateCommand extends AbstractCommand {
		
		private String update = null;
		
		public UpdateCommand(final String update) {
			this.update = update;
		}
		
		/**
		 * Process the update on the command queue.
		 */
		public void process() {
			processUpdate(update);
		}		
	}	
}
