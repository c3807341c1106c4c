/*
 * Holds process-wide static connection settings and a lazily built client stack for talking to an
 * advanced server over HTTP. setConnectionProperties must run first: it stores the property map
 * and derives the host URL, credentials and token, and most other methods read that map, so they
 * fail with a NullPointerException while it is null. The first call to getHttpClient,
 * getHttpRtcController or getNotificationCenter builds the stack, connects directly or through
 * proxies and logs in; stopRtcDispatchers tears it down so the next such call rebuilds it.
 * Requests go through executeHTTPRequest, which runs them one at a time under a lock and buffers
 * successful bodies in memory.
 */
package com.ibm.rtc.web.utils;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rtccore.HttpRtcController;
import com.ibm.rtccore.connection.HttpClientManager;
import com.ibm.rtccore.connection.ResponseHandler;
import com.ibm.rtccore.notificationcenter.NotificationCenter;
import com.ibm.rtccore.util.CommandDispatcher;
import com.ibm.rtccore.util.DefaultCommandDispatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class HTTPUtils {

	/**
	 * Doubles as the "stack built" flag: each lazy getter calls createRtcStack only while this is
	 * null.
	 */
	private static NotificationCenter notificationCenter;
	private static CommandDispatcher requestDispatcher;
	private static CommandDispatcher updateDispatcher;
	private static CommandDispatcher controllerDispatcher;
	private static HttpClientManager clientManager;
	private static HttpRtcController controller;
	/**
	 * Names of response headers whose values, when present, are copied into the result's status
	 * code and message fields.
	 */
	private static final String HEADER_CODE		= "Status-Code"; //$NON-NLS-1$
	private static final String HEADER_MESSAGE	= "Status-Message"; //$NON-NLS-1$

	private static String broadcastHostName;
	private static String broadcastUserName;
	private static String broadcastPassword;

	private static String authenticationUrlPrefix;
	private static String loginAuthUrl;
	private static String loginSuccessUrl;

	/**
	 * Shared by the response handler in executeHTTPRequest, which runs one request at a time.
	 */
	private static HTTPRequestResponse svrrep = null;
	private static final Object svrrepLock = new Object();
	private static String browserBaseUrl = null;
	private static String rtcBaseUrl = null;

	/**
	 * Replaced by setConnectionProperties only when the clientPort property is a positive Integer,
	 * so this default otherwise stays.
	 */
	private static int _clientPort  = 59449;		// Socket port number that client will use to listen on
	private static int _webapiPort  = 0;			// WebAPI port number for host (or zero if none)
	/**
	 * Defaults to "dn" and is overwritten whenever the key is present in the properties, even if
	 * it maps to null.
	 */
	private static String sametimeIdAttribute = "dn";
	private static String sametimeToken = null;

	/**
	 * Untyped map, with values cast to String, Boolean or Integer per key; a wrong value type
	 * fails with ClassCastException at the reading method.
	 */
	private static Map connectionProperties = null;
	
	private static final Logger mLogger = Logger.getLogger(HTTPUtils.class
			.getName());
	private static String broadcastPort;

	public static String getBrowserBaseUrl() {
		// For a reverse proxy the reverseProxyBaseURL value is used as stored, without the scheme
		// handling that connectViaReverseProxy applies.
		if (browserBaseUrl == null) {
			if (getHttpConnectionType() == 1) { // reverse proxy
				String proxyBaseUrl = (String)connectionProperties.get("reverseProxyBaseURL");

				browserBaseUrl = proxyBaseUrl + "/" + authenticationUrlPrefix + "/";
			} else {
				browserBaseUrl = broadcastHostName + "/" + authenticationUrlPrefix + "/";
			}
		}
		return browserBaseUrl;
	}
	
	public static String getAdvancedServerBaseUrl() {
		// Same choice as getBrowserBaseUrl but without the authentication prefix, cached in its
		// own field.
		if (rtcBaseUrl == null) {
			if (getHttpConnectionType() == 1) { // reverse proxy
				String proxyBaseUrl = (String)connectionProperties.get("reverseProxyBaseURL");

				rtcBaseUrl = proxyBaseUrl;
			} else {
				rtcBaseUrl = broadcastHostName;
			}
		}
		return rtcBaseUrl;
	}
	
	public static synchronized void setConnectionProperties(Map connectionProps) {
		mLogger.fine("Entering setConnectionProperties"); //$NON-NLS-1$

		connectionProperties = connectionProps;
		// The base URLs are worked out anew from these properties.
		browserBaseUrl = null;
		rtcBaseUrl = null;

		//Retrieve property values for connecting to broadcast, stream etc.

		broadcastHostName	= (String)connectionProperties.get("sametimeAdvancedServerName");
		Boolean https = (Boolean)connectionProperties.get("useHTTPS");
		boolean useHttps = false;
		if (https != null){
			useHttps = https.booleanValue(); 
		}
		
		if (useHttps){
			broadcastHostName = "https://" + broadcastHostName;
		} else {
			broadcastHostName = "http://" + broadcastHostName;
		}

		broadcastPort		= (String)connectionProperties.get("sametimeAdvancedServerPort");

		// An empty port string is skipped, so the URL then carries no explicit port.
		if (broadcastPort != null && broadcastPort.length() >0)
			broadcastHostName += ":" + broadcastPort;

		broadcastUserName	= (String)connectionProperties.get("broadcastUserName");
		broadcastPassword	= (String)connectionProperties.get("broadcastPassword");

		authenticationUrlPrefix	= (String)connectionProperties.get(HTTPConnectivityConstants.AUTHENTICATION_CONTEXT);
		sametimeToken =  (String)connectionProperties.get("sametimeServerToken");
		loginAuthUrl = (String)connectionProperties.get("loginAuthUrl");
		loginSuccessUrl = (String)connectionProperties.get("loginSuccessUrl");

		// Optional properties

		Integer clientPort = (Integer)connectionProperties.get("clientPort");
		// Zero, negative or missing values leave the current client port unchanged.
		if (clientPort != null && clientPort.intValue() > 0)
			setClientPort(clientPort);

		

		// Only whether a token exists is logged, never its value.
		if (mLogger.isLoggable(Level.FINEST)) 
			mLogger.finest("HTTPUtils.setConnectionProperties token present: " + (sametimeToken != null)); //$NON-NLS-1$


		if (connectionProperties.containsKey("sametimeIdAttribute")) {
			sametimeIdAttribute = (String)connectionProperties.get("sametimeIdAttribute");
		}
		
		mLogger.fine("Exiting setConnectionProperties.Advanced server name = "+ broadcastHostName); //$NON-NLS-1$
	}

	public static int getHttpConnectionType() {
		// 0 means direct and 1 means reverse proxy; a missing entry counts as direct.
		Integer connectionType = (Integer)connectionProperties.get("advancedServerConnectionType");
		int connectionTypeValue = 0;
		if (connectionType != null)
			connectionTypeValue = connectionType.intValue();
		else
			connectionTypeValue = 0; // direct

        return connectionTypeValue;
    }

	public static boolean isUsingForwardProxy() {
		Boolean usingFwdProxy = (Boolean)connectionProperties.get("useHttpProxy");
		boolean isUsingForwardProxy = false;
		if (usingFwdProxy != null)
			isUsingForwardProxy = usingFwdProxy.booleanValue();

		return isUsingForwardProxy;
    }

	public static boolean isUsingHTTPS() {
		Boolean useHttps = (Boolean)connectionProperties.get("useHTTPS");
		boolean isUsingHttps = false;
		if (useHttps != null)
			isUsingHttps = useHttps.booleanValue();

		return isUsingHttps;
    }

	/**
	 * The first caller creates the stack; a thread arriving meanwhile waits for it.
	 */
	public static synchronized HttpClientManager getHttpClient() {
		if (notificationCenter == null) {	// Ensure initialized by createRtcStack
			createRtcStack();
		}
		return clientManager;
	}


	public static Cookie[] getCookies(){
		return getHttpClient().getCookies();
	}
	/**
	 * Returns the first cookie whose external form starts with "LtpaToken=", with path and domain
	 * appended, or an empty string if there is none; for example a domain ".a.b" comes out as
	 * "LtpaToken=x;path=/;domain=a.b".
	 */
	public static String getUserLtpaToken(){
		Cookie[] cookies = getCookies();
		String strCookie = ""; //$NON-NLS-1$
		for (int i=0;i<cookies.length;i++){
			StringBuffer cookiesAsString = new StringBuffer(10);

			String cookieName = cookies[i].toExternalForm();
			if (cookieName.startsWith("LtpaToken=")){ //$NON-NLS-1$
				cookiesAsString.append(cookies[i].toExternalForm());
				if (cookies[i].isPathAttributeSpecified()) {
					cookiesAsString.append(";path="); //$NON-NLS-1$
					cookiesAsString.append(cookies[i].getPath());
				}
				String domain = ""; //$NON-NLS-1$
				if (cookies[i].isDomainAttributeSpecified()) {
					cookiesAsString.append(";domain="); //$NON-NLS-1$
					domain = cookies[i].getDomain();
					if (domain.startsWith(".")) //$NON-NLS-1$
						domain = domain.substring(1, domain.length());
					cookiesAsString.append(domain);

				}
				strCookie = cookiesAsString.toString();
				break;
			}
		}
		return strCookie;
	}/**
	 * 
	 * @return HttpRtcController to manage requests
	 */
	public static synchronized HttpRtcController getHttpRtcController() {
		if (notificationCenter == null) {	// Ensure initialized by createRtcStack
			createRtcStack();
		}
		return controller;
	}

	/**
	 * @return RTC NotificationCenter, creating the RTC stack if needed
	 */
	public static synchronized NotificationCenter getNotificationCenter() {
		if (notificationCenter == null) {	// Ensure initialized by createRtcStack
			createRtcStack();
		}
		return notificationCenter;
	}

	// Sets up the web client manager and the controller
	protected static void createRtcStack() {
		// Not synchronized itself; the three synchronized getters are its guarded callers, so one
		// thread builds the stack. The names embed the class hash code, so repeat builds in one
		// class loader ask for the same notification center name.
		notificationCenter = NotificationCenter.getNotificationCenter( HTTPUtils.class.hashCode() + ""); //$NON-NLS-1$
		requestDispatcher = new DefaultCommandDispatcher("Request Dispatcher "+HTTPUtils.class.hashCode()); //$NON-NLS-1$
		updateDispatcher = new DefaultCommandDispatcher("Update Dispatcher "+HTTPUtils.class.hashCode()); //$NON-NLS-1$
		controllerDispatcher = new DefaultCommandDispatcher("Controller Dispatcher "+HTTPUtils.class.hashCode()); //$NON-NLS-1$
		clientManager = new HttpClientManager(requestDispatcher, updateDispatcher, notificationCenter);
		// Check HTTP connection properties to determine which is the appropriate way to connect

		controller = new HttpRtcController(5, clientManager, notificationCenter, controllerDispatcher);

		// Connection must be configured before login is called; a connection type other than 0 or
		// 1 builds the stack but neither connects nor logs in.
		if (getHttpConnectionType() == 0) { // direct
			connectDirect();
			controller.login();
		} else if (getHttpConnectionType() == 1) { // reverse proxy
			connectViaReverseProxy();
			controller.login();
		}

	}


	protected static void connectViaReverseProxy() {
		String proxyBaseUrl = (String)connectionProperties.get("reverseProxyBaseURL");
		int slashIndex = proxyBaseUrl.indexOf("http://"); //$NON-NLS-1$
		int lengthOfProtocolPrefix = 7; // Defaulted to length of "http://"
		if (slashIndex == -1) {
			slashIndex = proxyBaseUrl.indexOf("https://"); //$NON-NLS-1$
			if (slashIndex != -1) {
				lengthOfProtocolPrefix = 8; // Reset to length of "https://"
			}
		}

		if (slashIndex == -1) {
			proxyBaseUrl = "http://" + proxyBaseUrl; //$NON-NLS-1$
		}
		int hostNameIndex = proxyBaseUrl.indexOf("/", lengthOfProtocolPrefix); //$NON-NLS-1$
		if (hostNameIndex == -1) // no path after the host: an empty suffix
			hostNameIndex = proxyBaseUrl.length();
		String reverseProxyHostName = proxyBaseUrl.substring(0, hostNameIndex);
		String reverseProxySuffix = proxyBaseUrl.substring(hostNameIndex, proxyBaseUrl.length());
		if (reverseProxySuffix.endsWith("/")) //$NON-NLS-1$
			reverseProxySuffix = reverseProxySuffix.substring(0, reverseProxySuffix.length() - 1);
		String proxyUserName = (String)connectionProperties.get("reverseProxyUserName");
		String proxyPassword = (String)connectionProperties.get("broadcastToolsPasswordReverse");

		// A forward proxy takes precedence, and in each branch a stored token selects token login
		// while its absence falls back to user name and password.
		if (isUsingForwardProxy()) {
			// Get the forward proxy info
			String forwardProxyHostName = (String)connectionProperties.get("proxyHost");
			int forwardProxyPort = getForwardProxyServerPort();
			String forwardProxyUserName = (String)connectionProperties.get("proxyUserName");
			String forwardProxyPassword = (String)connectionProperties.get("broadcastToolsPasswordProxy");
			if (sametimeToken != null) {
				clientManager.connectWithTokenViaForwardReverseProxies(reverseProxyHostName, reverseProxySuffix, proxyUserName, proxyPassword,
						forwardProxyHostName, forwardProxyPort,forwardProxyUserName, forwardProxyPassword,
						broadcastUserName, sametimeToken, authenticationUrlPrefix, loginAuthUrl);
			} else { // no Sametime token retrieved
				clientManager.connectViaForwardReverseProxies(reverseProxyHostName, reverseProxySuffix, proxyUserName, proxyPassword,
						forwardProxyHostName, forwardProxyPort,forwardProxyUserName, forwardProxyPassword,
						broadcastUserName, broadcastPassword, authenticationUrlPrefix);
			}
		} else if ((null != reverseProxyHostName) && ("" != reverseProxyHostName)) { // host name exists //$NON-NLS-1$
			if (sametimeToken != null) {
				clientManager.connectWithTokenViaReverseProxy(reverseProxyHostName, reverseProxySuffix, proxyUserName, proxyPassword,
						broadcastUserName, sametimeToken, authenticationUrlPrefix, loginAuthUrl);
			} else { // no Sametime token retrieved
				clientManager.connectViaReverseProxy(reverseProxyHostName, reverseProxySuffix, proxyUserName, proxyPassword,
						broadcastUserName, broadcastPassword, authenticationUrlPrefix);
			}
		}
	}

	protected static void connectDirect() {
		if (isUsingForwardProxy()) {
			// Get the forward proxy info
			String proxyName = (String)connectionProperties.get("proxyHost");
			// Parsed from a String, so a non-numeric value throws NumberFormatException here; a
			// missing value gives port 0.
			String port = (String)connectionProperties.get("proxyPort");
			int proxyPort = 0;
			if (port != null)
				proxyPort = Integer.parseInt(port);

			mLogger.fine("Connecting via forward proxy -- " + proxyName + ":" + proxyPort); //$NON-NLS-1$ //$NON-NLS-2$
			String proxyUserName = (String)connectionProperties.get("proxyUserName");
			String proxyPassword = (String)connectionProperties.get("broadcastToolsPasswordProxy");

			// Without a non-empty proxy host nothing is connected, yet createRtcStack still calls
			// login afterwards.
			if (null != proxyName && !"".equals(proxyName) && -1 != proxyPort && null != broadcastHostName && "" != broadcastHostName){ //$NON-NLS-1$ //$NON-NLS-2$
				mLogger.fine("Connecting via forward proxy NOW, token present: "+ (sametimeToken != null)); //$NON-NLS-1$
				if (sametimeToken != null) {
					clientManager.connectWithLtpaTokenViaProxy(broadcastHostName, broadcastUserName, sametimeToken, proxyName, proxyPort, proxyUserName,
							proxyPassword,authenticationUrlPrefix,loginAuthUrl);
				} else {
					clientManager.connectWithProxy(broadcastHostName, broadcastUserName, broadcastPassword,
							proxyName,proxyPort, proxyUserName, proxyPassword,	authenticationUrlPrefix);
				}

			}

		} else {
			// With no forward proxy, connection goes straight to the host URL built in
			// setConnectionProperties.
			if (sametimeToken != null) {
				clientManager.connectWithLtpaToken(broadcastHostName, broadcastUserName,
						sametimeToken,authenticationUrlPrefix,loginAuthUrl);
			} else { // no Sametime token retrieved
				clientManager.connect(broadcastHostName, broadcastUserName, broadcastPassword,authenticationUrlPrefix);
			}

		}
	}
	/**
	 * Stops the dispatchers and the client manager and drops the RTC stack.
	 */
	public static void stopRtcDispatchers() {
		// Each part is stopped only if it was ever built, so calling this before the stack exists
		// does nothing harmful to the nulls.
		if (requestDispatcher != null) requestDispatcher.stop();
		if (updateDispatcher != null) updateDispatcher.stop();
		if (controllerDispatcher != null) controllerDispatcher.stop();
		if (clientManager != null) clientManager.stop();
		
		controller = null;
		clientManager = null;
		// Clearing this makes the next lazy getter rebuild the whole stack, replacing the old
		// dispatcher references.
		notificationCenter = null;

	}


	public static HTTPRequestResponse getInputStreamViaApache(final String url){
		// Plain GET with no parameters, through the same serialized path as the other overload.
		return executeHTTPRequest(new GetMethod(url));
	}

	public static HTTPRequestResponse getInputStreamViaApache(final String url, final NameValuePair[] parms, boolean doPostMethod) {
		if (mLogger.isLoggable(Level.FINE)) mLogger.log(Level.FINE, "Trace entering method: getInputStreamViaApache({0}, {1}, {2})", new Object[] { url, parms, Boolean.toString(doPostMethod) }); //$NON-NLS-1$

		HTTPRequestResponse  svrrep = null;

		// POST puts the parameters in the request body; GET puts them in the query string.
		if (doPostMethod) {
			final PostMethod method = new PostMethod(url);

			if(parms != null) {
				method.addParameters(parms);
			}

			svrrep = executeHTTPRequest(method);
		} else {
			final GetMethod method = new GetMethod(url);

			if(parms != null) {
				method.setQueryString(parms);
			}

			svrrep = executeHTTPRequest(method);
		}

		if (mLogger.isLoggable(Level.FINE)) mLogger.log(Level.FINE, "Trace exiting method: getInputStreamViaApache()"); //$NON-NLS-1$

		return svrrep;
	}

	/**
	 * The returned object is the shared svrrep field as set by the handler, so requests run one at
	 * a time. This relies on execMethod invoking the handler before it returns. If no response
	 * arrives, or its body cannot be read, null is returned. The body is kept only for status 200,
	 * so for other codes mIS stays unset.
	 */
	private static HTTPRequestResponse executeHTTPRequest(HttpMethod method) {
		synchronized (svrrepLock) {
			// Reset first so a request whose handler never runs returns null instead of the
			// previous request's result.
			svrrep = null;
			getHttpClient().execMethod(method, new ResponseHandler() {

				public void processResponse(int statusCode, HttpMethod response) {

					InputStream is ;
					try {
					
						svrrep = new HTTPRequestResponse();

						svrrep.mStatusCodeVal = statusCode;

						if(statusCode == HttpStatus.SC_OK) {
							is = response.getResponseBodyAsStream();
							// The body is copied into memory so the result can be read after the
							// handler and the method are done.
							svrrep.mIS = copyInputStream(is);
						} else {
							if (mLogger.isLoggable(Level.FINE)) mLogger.log(Level.FINE, "executeHTTPRequest Server Response="+statusCode); //$NON-NLS-1$
						}


						if (response.getResponseHeader(HEADER_CODE) != null) {
							svrrep.mStatusCode = response.getResponseHeader(HEADER_CODE).getValue();
							if (mLogger.isLoggable(Level.FINE)) mLogger.log(Level.FINE, "executeHTTPRequest Status-Code="+( svrrep.mStatusCode )); //$NON-NLS-1$
						}

						if (response.getResponseHeader(HEADER_MESSAGE) != null) {
							svrrep.mStatusMessage = response.getResponseHeader(HEADER_MESSAGE).getValue();
							if (mLogger.isLoggable(Level.FINE)) mLogger.log(Level.FINE, "executeHTTPRequest Status-Message="+( svrrep.mStatusMessage )); //$NON-NLS-1$
						}

						if (mLogger.isLoggable(Level.FINE)) mLogger.log(Level.FINE, "executeHTTPRequest is=", svrrep.mIS); //$NON-NLS-1$



					} catch (IOException e) {
						mLogger.log(Level.WARNING, "executeHTTPRequest: reading the response failed", e); //$NON-NLS-1$
						// A read failure discards the partially filled result, so the caller sees
						// null.
						svrrep = null;
					}

				}
			});
			return svrrep;
		}
	}

	/**
	 * Reads one byte at a time until end of stream and holds the whole body in memory; the source
	 * stream is left open.
	 */
	private static  ByteArrayInputStream  copyInputStream(InputStream is) throws IOException {
		ByteArrayOutputStream bOs = new ByteArrayOutputStream();

		int ch = is.read();
		while(ch != -1) {
			bOs.write(ch);
			ch = is.read();
		}

		return new ByteArrayInputStream(bOs.toByteArray());
	}
	public static String getFullAdvancedServerUrl(){
		return broadcastHostName;
	}
	public static String getForwardProxyServerName(){
		return (String)connectionProperties.get("proxyHost");
	}
	public static int getForwardProxyServerPort(){
		// Missing port gives 0; a non-numeric string throws NumberFormatException.
		String port = (String)connectionProperties.get("proxyPort");
		int proxyPort = 0;
		if (port != null)
			proxyPort = Integer.parseInt(port);
		return proxyPort;
	}
	public static String getForwardProxyUserName(){
		return (String)connectionProperties.get("proxyUserName");
	}
	public static String getForwardProxyPassword(){
		return (String)connectionProperties.get("broadcastToolsPasswordProxy");
	}
	public static String getUser(){
		return broadcastUserName;
	}
	
	public static boolean hasConnectionProperties() {
		// True once any map has been set, even an empty one.
		if (connectionProperties != null) {
			return true;
		}
		
		return false;
	}
	public static String getSametimeToken() {
		return sametimeToken;
	}
	
	public static int getClientPort() {
		return _clientPort;
	}

	public static void setClientPort(int clientPortNumber) {
		_clientPort = clientPortNumber;
	}

	public static int getWebapiPort() {
		return _webapiPort;
	}

	public static void setWebapiPort(int portNumber) {
		_webapiPort = portNumber;
	}

	/**
	 * Sends GET to the search endpoint with mode=loginId and the login as searchText, then picks a
	 * field from the JSON reply.
	 */
	public static String getUserAttributeFromAdvanced(String userLogin, String attr) {
		if (mLogger.isLoggable(Level.FINE)) mLogger.log(Level.FINE,"Entering getUserAttributeFromAdvanced({0}, {1})",new Object[]{userLogin, attr}); //$NON-NLS-1$

		String attrValue = null;

		String url = getBrowserBaseUrl() + "search"; //$NON-NLS-1$
		NameValuePair mode = new NameValuePair("mode", "loginId"); //$NON-NLS-1$ //$NON-NLS-2$
		NameValuePair search = new NameValuePair("searchText", userLogin); //$NON-NLS-1$
		HTTPRequestResponse resp = getInputStreamViaApache(url, new NameValuePair[]{mode, search}, false);
		String response = resp != null ? resp.readStreamToString(null) : ""; //$NON-NLS-1$

		try {
			JSONObject content = JSONObject.parse(response);
			if (content.containsKey("content")) { //$NON-NLS-1$
				// When the reply wraps results in a "content" array, only its first entry is used.
				content = (JSONObject)((JSONArray)content.get("content")).get(0); //$NON-NLS-1$
			}
			// "dn" and "userName" map to the reply's externalName and principalName fields; any
			// other name is looked up as given.
			if ("dn".equalsIgnoreCase(attr)) { //$NON-NLS-1$
				attrValue = (String)content.get("externalName"); //$NON-NLS-1$
			} else
			if ("userName".equalsIgnoreCase(attr)) { //$NON-NLS-1$
				attrValue = (String)content.get("principalName"); //$NON-NLS-1$
			} else {
				attrValue = (String)content.get(attr);
			}	
			
		} catch (IOException e) {
			// A parse failure is logged and the method returns null.
			mLogger.severe("getUserAttributeFromAdvanced: Exception trying to parse response " + response); //$NON-NLS-1$
			e.printStackTrace();
		}

		if (mLogger.isLoggable(Level.FINE)) mLogger.log(Level.FINE,"Exiting getUserAttributeFromAdvanced({0})",attrValue); //$NON-NLS-1$

		return attrValue;
	}
	
	public static String getSametimeIdAttribute() {
		return sametimeIdAttribute;
	}
}
