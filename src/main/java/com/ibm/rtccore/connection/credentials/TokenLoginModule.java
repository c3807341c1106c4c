package com.ibm.rtccore.connection.credentials;

import com.ibm.json.java.JSONObject;
import com.ibm.rtc.web.core.strings.LogMessages;
import com.ibm.rtccore.connection.HttpClientUtils;
import com.ibm.rtccore.connection.IHttpClientManager;
import com.ibm.rtccore.connection.UserLoginContext;
import com.ibm.rtccore.connection.httpclient.LoginResult;

import java.io.IOException;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.osgi.util.NLS;

/**
 * A Login Module that allows users to login using an LTPA Token
 */
public class TokenLoginModule implements LoginModule {

	public static final String MEETING_TOKEN_VERIFY_URL = "/verify.jsp?format=json";
	public static final String MEETING_TOKEN_CONTEXT_ROOT = "rtcauth";

	public static final String ADVANCED_TOKEN_CHECK_URL = "/token_check.jsp?format=json";
	public static final String ADVANCED_TOKEN_CONTEXT_ROOT = "stadvanced";

	/**
	 * Both names carry the same token value; see addTokenAsCookie.
	 */
	public static final String LTPA_TOKEN_ID = "LtpaToken";
	public static final String LTPA2_TOKEN_ID = "LtpaToken2";
	private String userName = null;
	private String ltpaToken = null;
	private String contextRoot = null;
	private String loginUrl = null;
	private String cookieDomain = null;
	private String reverseProxySuffixPath = null;
	private String reverseProxyUserName = null;
	/**
	 * Overwritten by every login call, so the default applies only before the first one.
	 */
	private boolean shouldSendNotification = true;

	private static Logger logger = Logger.getLogger(TokenLoginModule.class.getName());

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.rtccore.connection.credentials.LoginModule#login(com.ibm.rtccore.connection.IHttpClientManager,
	 *      boolean) Tries to log into the meeting server with the supplied LTPA token details. If successful sends a 'LoginSuccess'
	 *      notification. The outcome is returned as a LoginResult
	 */
	@Override
	public LoginResult login(IHttpClientManager httpClientManager, boolean shouldSendNotification) throws RuntimeException {
		if (logger.isLoggable(Level.FINER))
			logger.entering(TokenLoginModule.class.getName(), "login"); //$NON-NLS-1$

		// Checked before any cookie is added or request built, so a missing setting throws a
		// RuntimeException and leaves the client state untouched.
		validate(this.contextRoot, "Context Root is undefined");
		validate(this.loginUrl, "Login URL is undefined");
		validate(this.ltpaToken, "LTPA Token is undefined");
		validate(this.cookieDomain, "Cookie Domain is undefined");

		// Kept in the field because handleTokenResponse reads the field, not this parameter.
		this.shouldSendNotification = shouldSendNotification;
		// The cookies must be in the client state before the request runs, or the verify request
		// goes out without the token.
		this.addTokenAsCookie(httpClientManager.getHttpClient());
		GetMethod tokenRequestMethod = createTokenRequestMethod();

		LoginResult result = executeTokenVerify(httpClientManager, tokenRequestMethod);

		if (logger.isLoggable(Level.FINER))
			logger.exiting(TokenLoginModule.class.getName(), "login"); //$NON-NLS-1$

		return result;
	}
	
	private void validate(String textToValidate, String message) throws RuntimeException {
		if (textToValidate == null) { // empty strings can be valid, so only check for null
			throw new RuntimeException(message);
		}
	}

	/**
	 * Adds the LTPA Token as a cookie
	 * 
	 * @param client
	 */
	private void addTokenAsCookie(HttpClient client) {
		// The token is sent under both cookie names with the same value; -1 sets no expiry date,
		// so the cookies last as long as the client state, and false means they are not limited to
		// secure connections.
		Cookie ltpaCookie = new Cookie(this.cookieDomain, LTPA_TOKEN_ID, this.ltpaToken, "/", -1, false); //$NON-NLS-1$
		Cookie ltpaCookie2 = new Cookie(this.cookieDomain, LTPA2_TOKEN_ID, this.ltpaToken, "/", -1, false); //$NON-NLS-1$
		// Marks domain and path as explicitly given, as a Set-Cookie header with Domain and Path
		// attributes would.
		ltpaCookie.setDomainAttributeSpecified(true);
		ltpaCookie.setPathAttributeSpecified(true);
		ltpaCookie2.setDomainAttributeSpecified(true);
		ltpaCookie2.setPathAttributeSpecified(true);
		client.getState().addCookie(ltpaCookie);
		client.getState().addCookie(ltpaCookie2);
	}

	/**
	 * This function will return a GetMethod that can be used to login with LTPA Token
	 * 
	 * @return the http get method used to login using an LTPA token
	 */
	private GetMethod createTokenRequestMethod() {
		if (logger.isLoggable(Level.FINER))
			logger.entering(TokenLoginModule.class.getName(), "createTokenRequestMethod"); //$NON-NLS-1$

		StringBuffer url = new StringBuffer();
		if (this.reverseProxySuffixPath != null) {
			url.append(this.reverseProxySuffixPath);
		}
		// With suffix "/proxy", context root "rtcauth" and login URL "/verify.jsp?format=json"
		// this gives "/proxy/rtcauth/verify.jsp?format=json". A null suffix is skipped;
		// contextRoot and loginUrl cannot be null here because login validates them first.
		url.append("/").append(this.contextRoot).append(this.loginUrl);

		if (logger.isLoggable(Level.FINE))
			logger.fine("Logging in to URI: " + url.toString()); //$NON-NLS-1$

		GetMethod httpGet = new GetMethod(url.toString());
		// Redirects are not followed, so the status judged is the verify page's own; a redirect
		// leaves a non-200 code and counts as a failed verify.
		httpGet.setFollowRedirects(false);
		
		// Set on this method's params, so it applies to this request only.
		httpGet.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);

		if (logger.isLoggable(Level.FINER))
			logger.exiting(TokenLoginModule.class.getName(), "createTokenRequestMethod"); //$NON-NLS-1$
		return httpGet;
	}

	/**
	 * Executes the supplied Http Get method to complete the login.
	 * 
	 * @param httpClientManager
	 * @param tokenVerifyMethod
	 * @return the result of the login attempt
	 */
	private LoginResult executeTokenVerify(IHttpClientManager httpClientManager, GetMethod tokenVerifyMethod) {
		if (logger.isLoggable(Level.FINER))
			logger.entering(TokenLoginModule.class.getName(), "executeTokenVerify"); //$NON-NLS-1$

		// Stays 0 if executeMethod throws; handleTokenResponse then takes its failure branch and 0
		// is recorded as the status.
		int responseCode = 0;
		HttpClient client = httpClientManager.getHttpClient();
		
		LoginResult result = new LoginResult();
		result.method = tokenVerifyMethod;
		// Set on every token login attempt, whether it succeeds or fails.
		result.tokenHandlingNeeded = true;
		try {
			if (logger.isLoggable(Level.FINER))
				logger.finer(tokenVerifyMethod.getName() + ":" + System.currentTimeMillis() + ":" + tokenVerifyMethod.getURI()); //$NON-NLS-1$ //$NON-NLS-2$

			responseCode = client.executeMethod(tokenVerifyMethod);
			if (logger.isLoggable(Level.FINER))
				logger.finer("For HttpClient: " + client.hashCode() + " Execute result: " + responseCode); //$NON-NLS-1$ //$NON-NLS-2$
			
		} catch (Exception e) {
			// The failure is recorded in the result, not thrown; the finally block still runs,
			// with responseCode 0.
			result.executionException = e;
			logger.log(Level.SEVERE, NLS.bind(LogMessages.err_PROBLEM_VERIFYING_TOKEN, new String[] { client.getHostConfiguration().getHost(),
					tokenVerifyMethod.getPath(), e.getMessage() }), e);
		} finally {
			try {
				// Runs even after an execution failure. statusCode is set only if handling
				// completes; if handling throws, it is forced to 0.
				handleTokenResponse(httpClientManager, responseCode, tokenVerifyMethod);
				result.statusCode = responseCode;
			} catch (Exception e) {
				result.statusCode = 0;
				logger.log(Level.SEVERE, NLS.bind(LogMessages.err_VERIFY_TOKEN_RESPONSE, e), e);
				// Keeps the first failure, so an execution exception is never replaced by a later
				// handling one.
				if (result.executionException == null) {
					result.executionException = e;
				}
			}
			// Released in every case, and only after handleTokenResponse has read the response
			// body.
			tokenVerifyMethod.releaseConnection();
		}
		
		if (logger.isLoggable(Level.FINER))
			logger.exiting(TokenLoginModule.class.getName(), "executeTokenVerify", responseCode); //$NON-NLS-1$
		
		return result;
	}
	
	/**
	 * If the token login was successful marks the manager as logged in and sends a 'LoginSuccess' notification,
	 * otherwise it logs a warning
	 * 
	 * @param httpClientManager
	 * @param responseCode
	 * @param tokenVerifyMethod
	 */
	private void handleTokenResponse(IHttpClientManager httpClientManager, int responseCode, HttpMethod tokenVerifyMethod) {
		// Only 200 counts as success; with redirects off, a 302 is treated as a failure.
		if (responseCode == HttpStatus.SC_OK) {
			if (logger.isLoggable(Level.FINE))
				logger.fine("Log in with token succeeded"); //$NON-NLS-1$
			// Marked logged in before the body is read, so an unreadable or non-JSON body still
			// leaves the login successful, just without an email.
			httpClientManager.setLoggedIn(true);
			UserLoginContext context = new UserLoginContext(this.userName);
			try {
				String responseData = HttpClientUtils.getResponseAsString(tokenVerifyMethod);
				// A null body, or one that is not a JSON object, leaves the email unset.
				if (HttpClientUtils.isValidJson(responseData)) {
					context.setUserEmailId(this.getUserLoginInformation(responseData));
				}
			} catch (IOException e) {
				if (logger.isLoggable(Level.WARNING))
					logger.warning(NLS.bind(LogMessages.warning_JSON_PARSE_ERROR, e.getMessage()));
			}
			if (this.shouldSendNotification == true) {
				httpClientManager.getNotificationCenter().notify(httpClientManager,
						"LoginSuccess", context); //$NON-NLS-1$
			}
		} else {
			if (logger.isLoggable(Level.WARNING))
				logger.warning(NLS.bind(LogMessages.err_TOKEN_VERIFY_FAILED, new String[] { Integer.toString(responseCode), tokenVerifyMethod.getPath() }));
		}
	}

	/**
	 * Checks the supplied string to extract the logged in users email address. If any problem parsing the string it will throw an IOException
	 * 
	 * @param data
	 *            The login result data request
	 * @throws IOException
	 *             if the login info cannot be extracted
	 * @return The email address of the logged in user
	 */
	private String getUserLoginInformation(String data) throws IOException {
		// A missing loginId gives null.
		JSONObject json = HttpClientUtils.getResponseAsJson(data);
		String email = null;
		if (json != null) {
			email = (String) json.get("loginId"); //$NON-NLS-1$
		}
		return email;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rtccore.connection.credentials.LoginModule#getUserName()
	 */
	@Override
	public String getUserName() {
		return this.userName;
	}

	/**
	 * Set's the user name for use with the login process
	 * 
	 * @param userName
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @return the ltpaToken
	 */
	public String getLtpaToken() {
		return this.ltpaToken;
	}

	/**
	 * @param ltpaToken
	 *            the ltpaToken to set
	 */
	public void setLtpaToken(String ltpaToken) {
		this.ltpaToken = ltpaToken;
	}

	/**
	 * @return the contextRoot
	 */
	public String getContextRoot() {
		return this.contextRoot;
	}

	/**
	 * @param contextRoot
	 *            the contextRoot to set
	 */
	public void setContextRoot(String contextRoot) {
		this.contextRoot = contextRoot;
	}

	/**
	 * @return the loginUrl
	 */
	public String getLoginUrl() {
		return this.loginUrl;
	}

	/**
	 * @param loginUrl
	 *            the loginUrl to set
	 */
	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}

	/**
	 * @return the reverseProxySuffixPath
	 */
	public String getReverseProxySuffixPath() {
		return this.reverseProxySuffixPath;
	}

	/**
	 * @param reverseProxySuffixPath
	 *            the reverseProxySuffixPath to set
	 */
	public void setReverseProxySuffixPath(String reverseProxySuffixPath) {
		this.reverseProxySuffixPath = reverseProxySuffixPath;
	}

	/**
	 * the reverseProxyUserName to set
	 * @param reverseProxyUserName
	 */
	public void setReverseProxyUserName(String reverseProxyUserName) {
		this.reverseProxyUserName = reverseProxyUserName;

	}

	/**
	 * the reverseProxyUserName
	 * @return String
	 */
	public String getReverseProxyUserName() {
		return this.reverseProxyUserName;

	}

	/**
	 * Sets the cookie domain for use with LTPA token cookies
	 * 
	 * @param cookieDomain
	 *            the cookieDomain to set
	 */
	public void setCookieDomain(String cookieDomain) {
		this.cookieDomain = cookieDomain;
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("setCookieDomain: {0}" + this.cookieDomain); //$NON-NLS-1$
		}
	}

	/**
	 * Sets the cookie domain for use with LTPA token cookies
	 * 
	 * @param httpHost
	 */
	public void setCookieDomainFromHost(String httpHost) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(TokenLoginModule.class.getName(), "setCookieDomainFromHost", httpHost); //$NON-NLS-1$
		}
		if (httpHost.indexOf("//") < 0) //$NON-NLS-1$
			httpHost = "//" + httpHost; // A host without a scheme is read as the host of a network path //$NON-NLS-1$
		String domain = httpHost.replaceFirst("(?i)//www.", "//"); // Strip a leading www. from the host //$NON-NLS-1$ //$NON-NLS-2$
		try {
			URI uri = new URI(domain);
			domain = uri.getHost();
		} catch (Exception e) {
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("setCookieDomainFromHost Exception: " + e.toString()); //$NON-NLS-1$
			}
		}

		// Break up the domain and resize
		String[] domainSplit = domain.split("\\."); //$NON-NLS-1$
		// Only the first label is dropped, and only when more than two remain: "a.b.example.com"
		// becomes "b.example.com", while "example.com" stays whole.
		if (domainSplit.length > 2)
			domainSplit = (String[]) ArrayUtils.remove(domainSplit, 0);

		// Rebuild the domain
		domain = StringUtils.join(domainSplit, "."); //$NON-NLS-1$
		// The leading dot lets the cookies match hosts within that domain.
		setCookieDomain("." + domain); //$NON-NLS-1$
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(TokenLoginModule.class.getName(), "setCookieDomainFromHost"); //$NON-NLS-1$
		}
	}	
	
	/**
	 * Get user name at authentication.
	 * 
	 * @return the reverse proxy user name if set, otherwise the user name
	 */
	@Override
	public String getAuthenticatingUserName() {
		// An empty name counts as unset. Unlike UsernamePasswordLoginModule, no reverse proxy
		// switch is checked; a non-empty name is enough.
		if ((reverseProxyUserName != null) && (!reverseProxyUserName.equals(""))) { //$NON-NLS-1$
			return reverseProxyUserName;
		} else {
			return userName;
		}
	}

}
