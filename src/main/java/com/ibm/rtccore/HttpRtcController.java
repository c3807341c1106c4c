/*
 * Connects a client to the RTC server over HTTP and keeps it supplied with updates. Join, rejoin,
 * leave and abort requests run on Eclipse Jobs, while container edits for channels, lists and maps
 * go through postMethod, which builds the URL and hands the request to the IHttpClientManager.
 * Updates arrive by polling: getUpdate sends one GET while a space is joined,
 * processGetUpdateOKResponse queues the body on the CommandDispatcher and calls getUpdate again,
 * and handleUnknownErrorOccurred re-polls until the retry budget runs out. numberOfOutstandingGets
 * is the shared counter that gates polling. getUpdate raises it, and reduceOutstandingGets and
 * clearConnectionState lower or reset it, so a new GET is sent only once the counter is back at
 * zero.
 */
package com.ibm.rtccore;

import com.ibm.json.java.JSONObject;
import com.ibm.rtccore.connection.IHttpClientManager;
import com.ibm.rtccore.connection.ResponseHandler;
import com.ibm.rtccore.connection.httpclient.LoginResult;
import com.ibm.rtccore.connection.responses.GetUpdateResponseHandler;
import com.ibm.rtccore.connection.responses.JoinResponseHandler;
import com.ibm.rtccore.connection.responses.PostUpdateResponseHandler;
import com.ibm.rtccore.event.RtcControllerEvent;
import com.ibm.rtccore.notificationcenter.NotificationCenter;
import com.ibm.rtccore.util.AbstractCommand;
import com.ibm.rtccore.util.CommandDispatcher;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class HttpRtcController extends AbstractRtcController {

	private static final Logger logger = Logger.getLogger(HttpRtcController.class.getName());

	/**
	 * The format in which updates are requested from the RTC server.
	 */
	private static final String UPDATE_FORMAT = "json";
	/**
	 * These values are sent as the "method" form parameter so that a POST can stand for a put or a
	 * delete. When POST is not supported, they choose between PutMethod and DeleteMethod instead.
	 */
	private static final String PUT_METHOD = "put";
	private static final String DELETE_METHOD = "delete";

	/**
	 * Indicates the begining of the URL string that is prefixed
	 * with the hostname:port that is used to update the meeting controller information
	 * on the server such as it gets the update.
	 */
	public static final String UPDATE_URL_PREFIX = "/rtc/RTCServlet/";
	/**
	 * Appended after the encoded space name; join and leave post to the same URL and differ only
	 * in the method parameter (put or delete).
	 */
	public static final String JOIN_URL_SUFFIX = "/user";

	/**
	 * Indicates the begining of the URL string that is prefixed
	 * with the hostname:port that is used to update list containers on the server.
	 */
	private final String listUrlPrefix = "/rtc/list/";
	/**
	 * Indicates the begining of the URL string that is prefixed
	 * with the hostname:port that is used to update channel on the server.
	 */
	private final String channelUrlPrefix = "/rtc/channel/";
	/**
	 * Indicates the begining of the URL string that is prefixed
	 * with the hostname:port that is used to update map containers on the server.
	 */
	private final String mapUrlPrefix = "/rtc/map/";

	/**
	 * The <code>HttpClient</code> that encapsulates the Apache HTTPClient
	 * to send and receive messages from RTC.
	 */
	private  IHttpClientManager httpClientManager = null;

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

	/**
	 * Queue that takes UpdateCommands, so that update bodies are processed there and not on the
	 * thread that received the HTTP reply.
	 */
	private CommandDispatcher commandDispatcher = null;

	/**
	 * When true, edits are sent as a POST carrying a "method" parameter. When false, they become
	 * real PUT or DELETE requests with their parameters in the query string. Only the
	 * five-argument constructor can set it to false.
	 */
	private boolean postSupported = true;

	/**
	 * Count of update GETs sent and not yet released. getUpdate sends a new GET only when this is
	 * zero or below, which keeps the polling loop to a single request.
	 */
	private int numberOfOutstandingGets = 0;

	/**
	 * Constructor.
	 */
	public HttpRtcController(int updateRetry, boolean postSupported,
			IHttpClientManager httpClientManager,
			NotificationCenter notificationCenter,
			CommandDispatcher commandDispatcher) {

		// The four-argument constructor does all the setup; only the postSupported default of true
		// is overridden here.
		this(updateRetry, httpClientManager, notificationCenter, commandDispatcher);
		this.postSupported = postSupported;
	}

	/**
	 * Constructor.
	 */
	public HttpRtcController(int updateRetry,
			IHttpClientManager httpClientManager,
			NotificationCenter notificationCenter,
			CommandDispatcher commandDispatcher) {

		// The JSON encoder is what the base class uses to turn server update strings into Update
		// objects; its encode method returns null.
		super(notificationCenter, new JsonUpdateEncoder());
		this.httpClientManager = httpClientManager;
		this.updateRetry = updateRetry;
		this.commandDispatcher = commandDispatcher;
	}

	/**
	 * This function signs the user in
	 * to get server cookies. 
	 */
	@Override
	public LoginResult login() {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(HttpRtcController.class.getName(), "login");
		}
		// The client manager performs the sign-in and holds the resulting cookies for every later
		// request.
		LoginResult res = httpClientManager.login();
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(HttpRtcController.class.getName(), "login");
		}
		return res;
	}

	public void rejoin(final String spaceName, String spacePassword,
			JSONObject userInformation) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(HttpRtcController.class.getName(), "rejoin");
		}
		// The base class records the space before the join Job starts. The Job reads the password
		// back from that record.
		super.rejoin(spaceName, spacePassword);
		execJoinMethod(spaceName, spacePassword, userInformation);
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(HttpRtcController.class.getName(), "rejoin");
		}
	}

	public void rejoin(final String spaceName, String spacePassword,
			String displayName) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(HttpRtcController.class.getName(), "rejoin");
		}
		super.rejoin(spaceName, spacePassword);
		// Same user information as join: userName comes from the client manager, clientType is
		// fixed to "rich", and displayName is the caller's value.
		JSONObject userInformation = new JSONObject();
		userInformation.put("userName", httpClientManager.getUserName());
		userInformation.put("clientType", "rich");
		userInformation.put("displayName", displayName);
		execJoinMethod(spaceName, spacePassword, userInformation);
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(HttpRtcController.class.getName(), "rejoin");
		}
	}

	@Override
	public void join(final String spaceName, String spacePassword,
			JSONObject userInformation) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(HttpRtcController.class.getName(), "join", new Object[] {spaceName, userInformation});
		}
		// The base join must run first because execJoinMethod's Job looks the password up by space
		// name through getSpacePassword.
		super.join(spaceName, spacePassword);
		execJoinMethod(spaceName, spacePassword, userInformation);
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(HttpRtcController.class.getName(), "join");
		}
	}

	/**
	 * This function joins the client to 
	 * to join a meeting by hooking up with 
	 * the web server and registering itself as a listener.
	 */
	@Override
	public void join(final String spaceName, String spacePassword,
			String displayName) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(HttpRtcController.class.getName(), "join", new Object[] {spaceName, displayName});
		}
		super.join(spaceName, spacePassword);
		JSONObject userInformation = new JSONObject();
		userInformation.put("userName", httpClientManager.getUserName());
		userInformation.put("clientType", "rich");
		userInformation.put("displayName", displayName);
		execJoinMethod(spaceName, spacePassword, userInformation);
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(HttpRtcController.class.getName(), "join");
		}
	}

	/**
	 * Sends the join on a background Job so the caller is not blocked. The request is a POST to
	 * [proxy]/rtc/RTCServlet/<encoded room>/user with method=put, the serialized userInfo and the
	 * password, and JoinResponseHandler processes the reply. The Job returns OK status whether or
	 * not the request went out.
	 */
	private void execJoinMethod(final String roomName,
			String spacePassword,
			final JSONObject userInformation) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(HttpRtcController.class.getName(), "execJoinMethod");
		}
		Job job = new Job("execJoinMethod") {
			
			protected IStatus run(IProgressMonitor monitor) {
				
				String url = "";
				try {
					
					// The proxy suffix, when set, goes in front of the path. For example, proxy
					// "/proxy" and room "lab" give "/proxy/rtc/RTCServlet/lab/user".
					if (httpClientManager.getProxySuffixPath() != null) {
						url = httpClientManager.getProxySuffixPath()
								+ UPDATE_URL_PREFIX + HttpRtcController.urlEncode(roomName)
								+ JOIN_URL_SUFFIX;
					} else {
						url = UPDATE_URL_PREFIX + HttpRtcController.urlEncode(roomName)
								+ JOIN_URL_SUFFIX;
					}
					if (logger.isLoggable(Level.FINE)) {
						logger.fine("JOIN " + url);
					}
					
					NameValuePair[] postParameters = new NameValuePair[3];
					postParameters[0] = new NameValuePair("method", PUT_METHOD);
					postParameters[1] = new NameValuePair("userInfo", userInformation.serialize());
					
					// The password comes from the base class record, not from the spacePassword
					// argument. A null becomes "" so that the password parameter is always
					// present.
					String passwordBeingUsed = getSpacePassword(roomName);
					if (null == passwordBeingUsed) passwordBeingUsed = "";
					NameValuePair spacePasswordParameter = new NameValuePair("password",passwordBeingUsed);
					postParameters[2] = spacePasswordParameter;

					 PostMethod postMethod = new PostMethod(url);
					 // Browser-compatible cookie handling lets the session cookies from login go
					 // along with the join.
					 postMethod.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
					 // Make the POST request
					 postMethod.setRequestBody(postParameters);

					 JoinResponseHandler responseHandler = new JoinResponseHandler(
														  getNotificationCenter(), roomName,
														  httpClientManager,
														  HttpRtcController.this);
	
					 httpClientManager.execMethod(postMethod, responseHandler);
				} catch (IOException e) {

				}
				return Status.OK_STATUS;
			}
		};
		job.schedule();
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(HttpRtcController.class.getName(), "execJoinMethod");
		}
	}

	/**
	 * Forgets the joined spaces and releases any outstanding GET slot, so the next getUpdate after
	 * a new join can start polling again.
	 */
	@Override
	public void clearConnectionState() {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(HttpRtcController.class.getName(), "clearConnectionState");
		}
		clearJoinedSpaces();
		numberOfOutstandingGets = 0;
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(HttpRtcController.class.getName(), "clearConnectionState");
		}
	}

	/**
	 * Tells the server to end the pending update for a space by posting method=put to
	 * .../<space>/endUpdate on a Job. The reply handler only logs the counter and does not change
	 * it.
	 */
	public void abortUpdate(final String spaceName) {
		Job job = new Job("abortUpdate") {
			
			protected IStatus run(IProgressMonitor monitor) {
				String url = "";
				if (httpClientManager.getProxySuffixPath() != null) {
					url = httpClientManager.getProxySuffixPath()
							+ UPDATE_URL_PREFIX
							+ HttpRtcController.urlEncode(spaceName) + "/endUpdate";
				} else {
					url = UPDATE_URL_PREFIX + HttpRtcController.urlEncode(spaceName) + "/endUpdate";
				}
				PostMethod postMethod = new PostMethod(url);
				postMethod.addParameter("method", PUT_METHOD);
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("ABORT UPDT : " + postMethod.hashCode() + " "
							+ url);
				}
				
				httpClientManager.execMethod(postMethod, new ResponseHandler() {
					
					public void processResponse(int replyCode,
							HttpMethod httpResponseMethod) {
						if (logger.isLoggable(Level.FINEST)) {
							logger
									.log(Level.FINEST,
											"processResponse decrement outstanding gets: {0}",
											numberOfOutstandingGets);
						}
					}
				});
				return Status.OK_STATUS;
			}
		};

		job.schedule();
	}

	/**
	 * This function removes the client from the space on
	 * the web server and removes itself as a listener.
	 */
	@Override
	public void leave(final String spaceName) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(HttpRtcController.class.getName(), "leave");
		}
		// Spaces that are not joined are ignored, and nothing is sent for them.
		if (isJoined(spaceName)) {
			Job job = new Job("leave") {
				
				protected IStatus run(IProgressMonitor monitor) {
					// Pauses the client before the abort and the delete. Only the leave reply
					// handler below unpauses it, so the pause lasts until that reply is processed.
					httpClientManager.pauseClient();
					abortUpdate(spaceName);
					// The base leave runs before the delete is sent, so the joined-space count
					// read in the reply handler reflects the state after this leave.
					HttpRtcController.super.leave(spaceName);
					logger.log(Level.FINEST,
							"leave decrement outstanding gets: {0}",
							numberOfOutstandingGets);
					String url = "";
					if (httpClientManager.getProxySuffixPath() != null) {
						url = httpClientManager.getProxySuffixPath()
								+ UPDATE_URL_PREFIX
								+ HttpRtcController.urlEncode(spaceName) + JOIN_URL_SUFFIX;
					} else {
						url = UPDATE_URL_PREFIX + HttpRtcController.urlEncode(spaceName)
								+ JOIN_URL_SUFFIX;
					}
					PostMethod postMethod = new PostMethod(url);

					// The body carries userName and method=delete. It goes to the same /user URL
					// that join used.
					postMethod.setRequestBody(new NameValuePair[] {
									new NameValuePair("userName", httpClientManager.getUserName()),
									new NameValuePair("method", DELETE_METHOD)});
					if (logger.isLoggable(Level.FINE)) {
						logger.fine("LEAVE: " + postMethod.hashCode() + " "
								+ url);
					}
					httpClientManager.execMethod(postMethod, new ResponseHandler() {
										
										public void processResponse(int replyCode,
												HttpMethod httpResponseMethod) {
											// After the last space is left, the GET slot is
											// released and the client manager's get dispatcher is
											// cleared, so a later join starts polling from a clean
											// state.
											if (getJoinedSpaceCount() == 0) {
												reduceOutstandingGets();
												httpClientManager.clearGetDispatcher();
											}
											httpClientManager.unpauseClient();
										}
									});

					return Status.OK_STATUS;
				}
			};

			job.schedule();
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(HttpRtcController.class.getName(), "leave");
		}
	}

	/**
	 * This function send a message out to
	 * the meeting.
	 */
	@Override
	public void sendMessage(final String spaceName,
			final String channelIdentifier, String message,
			RequestHandler requestHandler) {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("CHANNEL UPDT " + spaceName + " , "
					+ channelIdentifier + " , " + message);
		}
		// Each caller puts the method pair into its own parameter array. postMethod also adds a
		// method parameter before setting the body.
		postMethod(channelUrlPrefix, PUT_METHOD, spaceName, channelIdentifier,
				new NameValuePair[] { new NameValuePair("method", PUT_METHOD),
						new NameValuePair("value", message) },
				requestHandler, true);
	}

	/**
	 * Adds a value to a specified list container.
	 */
	@Override
	public void addListEntry(String spaceName, String listIdentifier,
			String item, RequestHandler requestHandler) {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("ADD LIST ENTRY " + spaceName + " , " + listIdentifier
					+ " , " + item);
		}
		postMethod(listUrlPrefix, PUT_METHOD, spaceName, listIdentifier,
				new NameValuePair[] { new NameValuePair("method", PUT_METHOD),
						new NameValuePair("value", item) },
				requestHandler, true);
	}

	/**
	 * Removes a value to a specified list container.
	 * 
	 */
	@Override
	public void removeListEntry(String spaceName, String listIdentifier,
			String item, RequestHandler requestHandler) {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("REMOVE LIST ENTRY " + spaceName + " , "
					+ listIdentifier + " , " + item);
		}
		postMethod(listUrlPrefix, DELETE_METHOD, spaceName, listIdentifier,
				new NameValuePair[] {
						new NameValuePair("method", DELETE_METHOD),
						new NameValuePair("value", item) }, requestHandler,
				true);
	}

	/**
	 * Updates a value in a specified map container.
	 */
	@Override
	public void updateMapEntry(String spaceName, String mapIdentifier,
			String key, String value, RequestHandler requestHandler) {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("UPDT MAP ENTRY " + spaceName + " , " + mapIdentifier
					+ " , " + key + " , " + value);
		}
		postMethod(mapUrlPrefix, PUT_METHOD, spaceName, mapIdentifier,
				new NameValuePair[] { new NameValuePair("method", PUT_METHOD),
						new NameValuePair("key", key),
						new NameValuePair("value", value) }, requestHandler,
				true);
	}

	@Override
	public void updateMapEntryByPrefix(String spaceName, String mapIdentifier,
			String prefix, String key, String value,
			RequestHandler requestHandler) {
		// The key is qualified with the prefix. For example, prefix "user1" and key "color" give
		// "user1.color".
		key = prefix + "." + key;
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("UPDT MAP ENTRY PREFIX " + spaceName + " , "
					+ mapIdentifier + " , " + key + " , " + value);
		}
		postMethod(mapUrlPrefix, PUT_METHOD, spaceName, mapIdentifier,
				new NameValuePair[] { new NameValuePair("method", PUT_METHOD),
						new NameValuePair("key", key),
						new NameValuePair("value", value) }, requestHandler,
				true);
	}

	/**
	 * Sends several prefixed map updates in one POST, whatever the value of postSupported. For two
	 * updates the array holds 5 slots: method, key, value, key, value. The server sees keys and
	 * values in that paired order. An empty map sends only the method pair.
	 */
	public void updateMapEntriesByPrefix(String spaceName,
			String mapIdentifier, String prefix, Map<String, String> updates,
			RequestHandler responseHandler) {
		// one "method" pair plus a key and a value pair per update
		NameValuePair[] postParameters = new NameValuePair[updates.size() * 2 + 1];
		postParameters[0] = new NameValuePair("method", PUT_METHOD);
		String key;
		String value;
		int index = 1;
		// Entries follow the map's iteration order. Each key is written together with its value,
		// so the pairing holds for any order.
		for (String tempKey : updates.keySet()) {
			key = prefix + "." + tempKey;
			value = updates.get(tempKey);
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("UPDT MAP ENTRY PREFIX " + spaceName + " , "
						+ mapIdentifier + " , " + key + " , " + value);
			}
			postParameters[index] = new NameValuePair("key", key);
			index++;
			postParameters[index] = new NameValuePair("value", value);
			index++;
		}
		String url = "";
		if (httpClientManager.getProxySuffixPath() != null) {
			url = httpClientManager.getProxySuffixPath() + mapUrlPrefix
					+ urlEncode(spaceName) + "/"
					+ urlEncode(mapIdentifier);
		} else {
			url = mapUrlPrefix + urlEncode(spaceName) + "/"
					+ urlEncode(mapIdentifier);
		}
		
		PostMethod method = new PostMethod(url);
		method.setRequestBody(postParameters);

		httpClientManager.post(method, new PostUpdateResponseHandler(
				getNotificationCenter(), responseHandler));
	}

	@Override
	public void removeMapEntryByPrefix(String spaceName, String mapIdentifier,
			String prefix, RequestHandler requestHandler) {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("REMOVE MAP ENTRY PREFIX " + spaceName + " , "
					+ mapIdentifier + " , " + prefix);
		}
		// A keyPrefix parameter takes the place of key, so one request can remove every entry
		// under the prefix.
		postMethod(mapUrlPrefix, DELETE_METHOD, spaceName, mapIdentifier,
				new NameValuePair[] {
						new NameValuePair("method", DELETE_METHOD),
						new NameValuePair("keyPrefix", prefix) },
				requestHandler, true);
	}

	/**
	 * Removes a value in a specified map container.
	 */
	@Override
	public void removeMapEntry(String spaceName, String mapIdentifier,
			String key, RequestHandler responseHandler) {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("REMOVE MAP ENTRY " + spaceName + " , " + mapIdentifier
					+ " , " + key);
		}
		postMethod(mapUrlPrefix, DELETE_METHOD, spaceName, mapIdentifier,
				new NameValuePair[] {
						new NameValuePair("method", DELETE_METHOD),
						new NameValuePair("key", key) }, responseHandler, true);
	}

	@Override
	public void removeMapEntrySync(String spaceName, String mapIdentifier,
			String key, RequestHandler responseHandler) {
		// Same request as removeMapEntry, but async=false sends it through execMethod rather than
		// post.
		postMethod(
				mapUrlPrefix,
				DELETE_METHOD,
				spaceName,
				mapIdentifier,
				new NameValuePair[] {
						new NameValuePair("method", DELETE_METHOD),
						new NameValuePair("key", key) }, responseHandler, false);
	}

	/**
	 * Remove's everything from the map.
	 */
	@Override
	public void removeMap(String spaceName, String mapIdentifier) {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("REMOVE MAP " + spaceName + " , " + mapIdentifier);
		}
		// No parameter array and no handler are given, so the method parameter that postMethod
		// adds is the whole body.
		postMethod(mapUrlPrefix, DELETE_METHOD, spaceName, mapIdentifier, null,
				null, true);
	}

	/**
	 * Builds [proxy]+baseUrl+encoded room+"/"+encoded identifier, for example
	 * "/rtc/map/lab/scores", then picks the request form from postSupported. Async requests go
	 * through httpClientManager.post and the others through execMethod. Either way the reply goes
	 * to a PostUpdateResponseHandler wrapping the caller's handler, which may be null.
	 */
	protected void postMethod(String baseUrl, String method, String roomName,
			String identifier, NameValuePair[] postParameters,
			RequestHandler requestHandler, boolean async) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(HttpRtcController.class.getName(), "postMethod", new Object[] {baseUrl, method, roomName,identifier});
		}
		String url = "";
		if (httpClientManager.getProxySuffixPath() != null) {
			url = httpClientManager.getProxySuffixPath() + baseUrl
					+ urlEncode(roomName) + "/"
					+ urlEncode(identifier);
		} else {
			url = baseUrl + urlEncode(roomName) + "/"
					+ urlEncode(identifier);
		}

		HttpMethod requestMethod = null;
		if (postSupported) {
			requestMethod = new PostMethod(url);
			((PostMethod) requestMethod).addParameter("method", method);
			if (postParameters != null) {
				((PostMethod) requestMethod).setRequestBody(postParameters);
			}
		} else {
			// Without POST, the parameters and then the space password go on the URL. For example,
			// "/rtc/map/lab/scores?method=put&key=k&value=v" is followed by the password that the
			// base class helper appends.
			url = appendQueryStringParameters(url, postParameters);
			url = appendSpacePasswordToUrl(url, roomName);
			// Any method other than put becomes a DELETE.
			if (method.equals(PUT_METHOD)) {
				requestMethod = new PutMethod(url);
			} else {
				requestMethod = new DeleteMethod(url);
			}
		}
		if (async) {
			httpClientManager.post(requestMethod, new PostUpdateResponseHandler(
					getNotificationCenter(), requestHandler));
		} else {
			httpClientManager.execMethod(requestMethod, new PostUpdateResponseHandler(
					getNotificationCenter(), requestHandler));
		}
		if (logger.isLoggable(Level.FINEST)) {
			logger.exiting(HttpRtcController.class.getName(), "postMethod", new Object[] {baseUrl, method, roomName,identifier});
		}
	}

	/**
	 * Adds "?" unless the URL already ends with one, then writes name=value pairs joined by "&",
	 * with names and values URL-encoded. For example, [(a,1),(b,2)] gives "url?a=1&b=2". A null
	 * array gives just "url?".
	 */
	protected String appendQueryStringParameters(String url,
			NameValuePair[] postParameters) {
		StringBuffer stb = new StringBuffer(url);
		if ((url.endsWith("?")) == false) {
			stb.append("?");
		}
		if (postParameters != null) {
			for (int i = 0; i < postParameters.length; i++) {
				if (i > 0) {
					stb.append("&");
				}
				stb.append(urlEncode(postParameters[i].getName()));
				stb.append("=");
				stb.append(urlEncode(postParameters[i].getValue()));
			}
		}
		return stb.toString();
	}

	/**
	 * This function makes the method that returns
	 * all the changes that occurred and displays to user
	 */
	@Override
	protected void getUpdate() {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(HttpRtcController.class.getName(), "getUpdate");
		}
		// A count of 1 is the normal single poll in flight. Any other nonzero count is logged at
		// INFO.
		if (numberOfOutstandingGets != 0) {
			if (numberOfOutstandingGets != 1) {
				logger.log(Level.INFO, "Error, numberOfOutstandingGets: {0}",
						numberOfOutstandingGets);
			}
		}
		// Polls only while at least one space is joined and no GET is counted as outstanding.
		// Otherwise the request is dropped and only logged.
		if (getJoinedSpaceCount() > 0 && numberOfOutstandingGets <= 0) {
			String url = "";
			// The governor flag is sent only when the governor is disabled, giving for example
			// "/rtc/RTCServlet?format=json&governor=false".
			String governorValue = isGovernorEnabled() ? "" : "&governor=false";
			
			if (httpClientManager.getProxySuffixPath() != null) {
				url = httpClientManager.getProxySuffixPath() + "/rtc/RTCServlet"
						+ "?format=" + UPDATE_FORMAT + governorValue;
			} else {
				url = "/rtc/RTCServlet" + "?format=" + UPDATE_FORMAT + governorValue;
			}
			// Make the GET request
			HttpMethod getMethod = new GetMethod(url);
			// The counter is raised before the GET is handed off, so any getUpdate call made while
			// it is pending is ignored.
			numberOfOutstandingGets++;
			logger.log(Level.FINEST,
					"getUpdate increment outstanding gets: {0}",
					numberOfOutstandingGets);

			logger.log(Level.FINE, "GET UPDT {0}", url);
			
			// The response handler is given this controller so the reply can be passed back to it.
			httpClientManager.get(getMethod, new GetUpdateResponseHandler(this));
		} else {
			if (logger.isLoggable(Level.FINER)) {
				logger.log(
						Level.FINER,
						"HttpRtcController.getUpdate, ignoring request: "
								+ getJoinedSpaceCount() + ", "
								+ numberOfOutstandingGets);
			}
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(HttpRtcController.class.getName(), "getUpdate");
		}
	}

	/**
	 * Delivers an update string received from the server
	 * and resets the retry count.
	 * A successful update after one or more retries announces ReconnectSuccessful and resets the
	 * retry counter, so a later failure gets the full retry budget again.
	 */
	protected void processUpdate(String responseString) {
		try {
			if (updateRetryCount > 0) {
				getNotificationCenter().notify(this,
						"ReconnectSuccessful", null);
			}
			/**
			 * We have been successful so reset the count back to 0.
			 */
			updateRetryCount = 0;
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Update size " + responseString.length());
				logger.finer("Update " + responseString);
			}
			// The base class decodes and delivers the update. A decoding IOException is logged as
			// SEVERE, and that update is dropped.
			deliverUpdate(responseString);
		} catch (IOException ioe) {
			logger.log(Level.SEVERE, "processUpdate", ioe);
		}
	}

	/**
	 * This command is added to the command queue when an update comes in
	 * from the server.
	 */
	class UpdateCommand extends AbstractCommand {
		private final String update;

		public UpdateCommand(String update) {
			this.update = update;
		}

		/**
		 * Process the update on the command queue.
		 */
		@Override
		public void process() {
			// Runs on the dispatcher's thread, so updates are processed one at a time in the order
			// they were posted.
			processUpdate(update);
		}
	}

	/**
	 * Called with a successful GET. The body is queued unless it is empty or begins with
	 * "rtc4web", and the next poll is requested in every case.
	 */
	public void processGetUpdateOKResponse(HttpMethod getMethod) {
		String responseString = httpClientManager.getResponseAsString(getMethod);
		if (!(responseString.equals("") || responseString.startsWith("rtc4web"))) {
			/**
			 * Making the update a command will keep the processing of the update
			 * on one thread. Also, if the update takes a long time............
			 * Putting it as a command will cause it to be put on the queue
			 * and not held up here when the update gets big.
			 */
			// Processing goes through the dispatcher, so the next GET below can be issued before
			// this update has been delivered.
			commandDispatcher.postCommand(new UpdateCommand(responseString));
		}
		// Keeps the polling loop going. It sends a GET only if the outstanding counter allows it.
		getUpdate();
	}

	/**
	 * Releases one GET slot and never lets the counter go below zero, so extra calls do no harm.
	 */
	public void reduceOutstandingGets() {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(HttpRtcController.class.getName(),
					"reduceOutstandingGets: " + numberOfOutstandingGets);
		}
		if (numberOfOutstandingGets > 0) {
			numberOfOutstandingGets--;
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(HttpRtcController.class.getName(),
					"reduceOutstandingGets: " + numberOfOutstandingGets);
		}
	}

	/**
	 * Called when an update GET fails, and announces TryingReconnection every time. With
	 * updateRetry 5, failures 1 to 5 each sleep 5 seconds on the calling thread and then re-poll;
	 * the sixth clears the joined spaces and announces UpdateError. Only processUpdate resets the
	 * count.
	 */
	public void handleUnknownErrorOccurred(int responseCode,
			HttpMethod getMethod) {
		getNotificationCenter().notify(this,
				"TryingReconnection",
				new RtcControllerEvent(responseCode,getMethod));
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("update Retry Count: " + updateRetryCount
					+ ", updateRetry: " + updateRetry);
		}
		if (updateRetryCount < updateRetry) {
			updateRetryCount++;
			logger.log(Level.FINE, "Retry Update {0}", updateRetryCount);
			try {
				Thread.sleep(5000);
			} catch (InterruptedException ie) {
				logger.log(Level.WARNING, ie.getMessage(), ie);
			}
			// Re-polls after the pause. It still goes through getUpdate's joined-space and
			// outstanding-GET checks.
			getUpdate();
		} else {
			// The joined spaces are cleared before UpdateError is announced, so listeners observe
			// the cleared state.
			clearJoinedSpaces();
			getNotificationCenter().notify(
					this,
					"UpdateError",
					new RtcControllerEvent(responseCode,getMethod));
		}

	}



}
