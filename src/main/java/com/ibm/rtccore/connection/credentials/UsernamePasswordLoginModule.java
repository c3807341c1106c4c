package com.ibm.rtccore.connection.credentials;

import com.ibm.rtccore.connection.IHttpClientManager;
import com.ibm.rtccore.connection.UserLoginContext;
import com.ibm.rtccore.connection.httpclient.LoginResult;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * This login module attempts to log in to the meeting server using the supplied user name and password.
 * If successful the 'LoginSuccess' notification is delivered
 */
public class UsernamePasswordLoginModule implements LoginModule {

	/**
	 * hasLtpaTokens looks for these as "name=" inside response header values.
	 */
	public static final String LTPA_TOKEN_ID = "LtpaToken"; //$NON-NLS-1$
	public static final String LTPA2_TOKEN_ID = "LtpaToken2"; //$NON-NLS-1$

	private String contextRoot = null;
	private String loginUrl = null;
	private String userName = null;
	/**
	 * An extra cookie name whose presence in a response header also counts as a successful login;
	 * null turns the check off.
	 */
	private String alternateLoginTokenID = null;
	private String reverseProxySuffix = null;
	private String reverseProxyUserName = null;
	private boolean shouldSendNotification = true;
	/**
	 * Controls both the j_username choice and the extra destination pair in the request body.
	 */
	private boolean usesReverseProxy = false;

	private static Logger logger = Logger.getLogger(UsernamePasswordLoginModule.class.getName());

	/*
	 * (non-Javadoc)
	 *
	 * @see com.ibm.rtccore.connection.credentials.LoginModule#login() The login method automatically uses the password in the httpClientManger object
	 * to try and log in. If successful it will send a 'LoginSuccess' notification. The outcome is returned as a LoginResult.
	 */
	@Override
	public LoginResult login(IHttpClientManager httpClientManager, boolean shouldSendNotification) {
		if (logger.isLoggable(Level.FINER))
			logger.entering(UsernamePasswordLoginModule.class.getName(), "login", shouldSendNotification); //$NON-NLS-1$

		// Stays 0 when executeMethod throws; the finally block uses this to skip response
		// processing.
		int responseCode = 0;
		this.shouldSendNotification = shouldSendNotification;

		PostMethod loginPostMethod = createLoginPostMethod(httpClientManager);
		LoginResult result = new LoginResult();
		result.method = loginPostMethod;
		
		try {
			HttpClient client = httpClientManager.getHttpClient();
			responseCode = client.executeMethod(loginPostMethod);
		} catch (Exception e) {
			result.executionException = e;
			// Only an execution failure sends ConnectionFailed, and statusCode is then not set on
			// the result.
			httpClientManager.getNotificationCenter().notify(httpClientManager, "ConnectionFailed", loginPostMethod); //$NON-NLS-1$
		} finally {
			// Zero means no response arrived. ConnectionFailed has already been sent, so no second
			// notification goes out.
			if (responseCode != 0) {
				processLoginResponse(httpClientManager, responseCode, loginPostMethod);
				result.statusCode = responseCode;
			}
			// Released only after processLoginResponse has read the response headers.
			loginPostMethod.releaseConnection();
		}

		if (logger.isLoggable(Level.FINER))
			logger.exiting(UsernamePasswordLoginModule.class.getName(), "login", result.statusCode); //$NON-NLS-1$
		
		return result;
	}

	/**
	 * This function will return a PostMethod that can be used to login with Username and Password
	 *
	 * @return the http post method used to login
	 */
	private PostMethod createLoginPostMethod(IHttpClientManager httpClientManager) {
		if (logger.isLoggable(Level.FINER))
			logger.entering(UsernamePasswordLoginModule.class.getName(), "createLoginPostMethod"); //$NON-NLS-1$

		StringBuffer url = new StringBuffer();
		if (this.reverseProxySuffix != null) {
			url.append(this.reverseProxySuffix);
		}
		// With suffix "/proxy", context root "j" and login URL "/login" this gives
		// "/proxy/j/login"; a null suffix is skipped.
		url.append("/").append(this.contextRoot).append(this.loginUrl); //$NON-NLS-1$

		if (logger.isLoggable(Level.FINE))
			logger.fine("Logging in to URI: " + url.toString()); //$NON-NLS-1$

		PostMethod postMethod = new PostMethod(url.toString());
		// The reverse proxy name is used only when the proxy is on and the name is non-empty;
		// otherwise the user name is used.
		if (this.usesReverseProxy && (this.reverseProxyUserName != null) && (!this.reverseProxyUserName.equals(""))) { //$NON-NLS-1$
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Adding reverseProxy as username: " + reverseProxyUserName); //$NON-NLS-1$
			}
			postMethod.addParameter("j_username", this.reverseProxyUserName); //$NON-NLS-1$
		} else {
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Adding user as username: " + this.userName); //$NON-NLS-1$
			}
			postMethod.addParameter("j_username", this.userName); //$NON-NLS-1$
		}

		String password = httpClientManager.getUserPassword();
		// A null password is sent as an empty j_password rather than left out.
		if (password == null) {
			password = ""; //$NON-NLS-1$
		}
		postMethod.addParameter("j_password", password); //$NON-NLS-1$
		postMethod.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		
		// Through a reverse proxy the destination's pair goes in the body ahead of the authenticating
		// one, so that a server reading the first value finds it, and the password stays out of the URL.
		if (this.usesReverseProxy) {
			// Saves the authenticating pair added above, because setRequestBody replaces all body
			// parameters.
			NameValuePair[] authenticating = postMethod.getParameters();
			postMethod.setRequestBody(new NameValuePair[] { new NameValuePair("j_username", this.userName), //$NON-NLS-1$
					new NameValuePair("j_password", httpClientManager.getDestinationPassword()) }); //$NON-NLS-1$
			// The body order is then: destination j_username, destination j_password,
			// authenticating j_username, authenticating j_password.
			postMethod.addParameters(authenticating);
		}

		if (logger.isLoggable(Level.FINER))
			logger.exiting(UsernamePasswordLoginModule.class.getName(), "createLoginPostMethod"); //$NON-NLS-1$
		
		return postMethod;
	}

	/**
	 * Sends a 'LoginSuccess' notification if the provided <code>method</code> contains the LTPA Tokens.
	 *
	 * @param httpClientManager
	 * @param responseCode
	 * @param method
	 */
	private void processLoginResponse(IHttpClientManager httpClientManager, int responseCode, HttpMethod method) {
		if (logger.isLoggable(Level.FINER))
			logger.entering(UsernamePasswordLoginModule.class.getName(), "processLoginResponse", responseCode); //$NON-NLS-1$

		// Only a 302 is treated as an answer to the login. HttpClient does not follow redirects
		// for a POST, so the redirect itself is inspected here. Any other status, 200 included,
		// sends LoginError.
		if (responseCode == HttpStatus.SC_MOVED_TEMPORARILY) {
			if (hasLtpaTokens(httpClientManager, method)) {
				if (logger.isLoggable(Level.FINE))
					logger.fine("response contains tokens, logging in successful"); //$NON-NLS-1$
				httpClientManager.setLoggedIn(true);
				// Called only on success, after the manager is marked logged in.
				httpClientManager.getTimeToLiveForLTPATokens();

				// Only LoginSuccess depends on this flag; LoginFailed and LoginError are always
				// sent.
				if (this.shouldSendNotification) {
					if (logger.isLoggable(Level.FINER))
						logger.finer("Sending login success notification"); //$NON-NLS-1$
					UserLoginContext context = new UserLoginContext(this.userName);
					// The email slot holds the manager's user name, not an address read from the
					// response.
					context.setUserEmailId(httpClientManager.getUserName());
					httpClientManager.getNotificationCenter().notify(httpClientManager, "LoginSuccess", context); //$NON-NLS-1$
				}
			} else {
				if (logger.isLoggable(Level.FINE))
					logger.fine("response did not contain any known tokens, login failed"); //$NON-NLS-1$
				httpClientManager.getNotificationCenter().notify(httpClientManager, "LoginFailed", null); //$NON-NLS-1$
			}
		} else {
			if (logger.isLoggable(Level.FINE))
				logger.fine("response was not a 302, sending notification of unknown status received"); //$NON-NLS-1$
			httpClientManager.getNotificationCenter().notify(httpClientManager, "LoginError", null); //$NON-NLS-1$
		}

		if (logger.isLoggable(Level.FINER))
			logger.exiting(UsernamePasswordLoginModule.class.getName(), "processLoginResponse"); //$NON-NLS-1$
	}


	/**
	 * Returns true if the HttpMethod contains an LTPA token
	 *
	 * @param httpMethod
	 * @return true if an LTPA or alternate login token was found in the response headers
	 */
	private boolean hasLtpaTokens(IHttpClientManager httpClientManager, HttpMethod httpMethod) {
		if (logger.isLoggable(Level.FINER))
			logger.entering(UsernamePasswordLoginModule.class.getName(), "hasLtpaTokens"); //$NON-NLS-1$

		boolean hasTokens = false;
		// Checks every header value, not only Set-Cookie, and keeps scanning after a match.
		Header[] headers = httpMethod.getResponseHeaders();
		for (int i = 0; i < headers.length; i++) {
			if (logger.isLoggable(Level.FINEST))
				logger.finest("Header[" + i + "] key: " + headers[i].getName() + //$NON-NLS-1$ //$NON-NLS-2$
						" Value: " + headers[i].getValue()); //$NON-NLS-1$

			// The trailing "=" means "LtpaToken=" does not match inside "LtpaToken2="; each name
			// is searched for separately.
			int ltpaIndex = headers[i].getValue().indexOf(UsernamePasswordLoginModule.LTPA_TOKEN_ID + "="); //$NON-NLS-1$
			int ltpa2Index = headers[i].getValue().indexOf(UsernamePasswordLoginModule.LTPA2_TOKEN_ID + "="); //$NON-NLS-1$
			if (ltpaIndex >= 0 || ltpa2Index >= 0) {
				if (logger.isLoggable(Level.FINE))
					logger.fine("LtpaToken found, login succeeded"); //$NON-NLS-1$
				hasTokens = true;
			}
			if (this.alternateLoginTokenID != null && headers[i].getValue().indexOf(this.alternateLoginTokenID + "=") >= 0) { //$NON-NLS-1$
				if (logger.isLoggable(Level.FINE))
					logger.fine("Alternate token found, login succeeded"); //$NON-NLS-1$
				hasTokens = true;
			}
		}
		if (logger.isLoggable(Level.FINER))
			logger.exiting(UsernamePasswordLoginModule.class.getName(), "hasLtpaTokens", hasTokens); //$NON-NLS-1$
		return hasTokens;
	}

	public String getContextRoot() {
		return contextRoot;
	}

	public void setContextRoot(String contextRoot) {
		this.contextRoot = contextRoot;
	}

	public String getLoginUrl() {
		return loginUrl;
	}

	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rtccore.connection.credentials.LoginModule#getUserName()
	 */
	@Override
	public String getUserName() {
		return this.userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAlternateLoginTokenID() {
		return alternateLoginTokenID;
	}

	public void setAlternateLoginTokenID(String tokenId) {
		this.alternateLoginTokenID = tokenId;
	}

	public String getReverseProxySuffix() {
		return reverseProxySuffix;
	}

	public void setReverseProxySuffix(String reverseProxySuffix) {
		this.reverseProxySuffix = reverseProxySuffix;
	}

	/**
	 * @return the reverseProxyUserName
	 */
	public String getReverseProxyUserName() {
		return this.reverseProxyUserName;
	}

	/**
	 * @param reverseProxyUserName
	 *            the reverseProxyUserName to set
	 */
	public void setReverseProxyUserName(String reverseProxyUserName) {
		this.reverseProxyUserName = reverseProxyUserName;
	}

	/**
	 * Sets whether or not this login module will support reverse proxy
	 * @param shouldUseRProxy true indicates reverse proxy should be supported
	 */
	public void setUseReverseProxy(boolean shouldUseRProxy) {
		this.usesReverseProxy = shouldUseRProxy;
	}

	/**
	 * @return boolean indicating whether or not this module support reverse proxy
	 */
	public boolean getUseReverseProxy() {
		return this.usesReverseProxy;
	}

	/**
	 * Get user name at authentication.
	 *
	 * @return the reverse proxy user name if reverse proxy is used and the name is set, otherwise the user name
	 */
	@Override
	public String getAuthenticatingUserName() {
		// Also requires the reverse proxy switch, matching the j_username choice in
		// createLoginPostMethod.
		if (this.usesReverseProxy && (reverseProxyUserName != null) && (!reverseProxyUserName.equals(""))) { //$NON-NLS-1$
			return reverseProxyUserName;
		} else {
			return userName;
		}
	}
}
