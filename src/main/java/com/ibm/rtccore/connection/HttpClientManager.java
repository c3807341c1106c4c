/*
 * Keeps one authenticated Apache Commons HttpClient session to a server reached directly, through
 * a forward proxy, through a reverse proxy, or through both. A connect method first stores the
 * host, credentials, proxy and connection type. login() then posts a form login or sends an LTPA
 * token cookie, and the response handler marks the session logged in and fetches the token's time
 * to live, which schedules a relogin on a Timer. Requests go through execMethod, either directly
 * or as commands queued on the post and get dispatchers, and wait briefly on the volatile login
 * flags before sending. Outcomes reach the notification center as LoginSuccess or LoginError.
 */
package com.ibm.rtccore.connection;

import com.ibm.rtccore.connection.httpclient.LoginResult;
import com.ibm.rtccore.notificationcenter.NotificationCenter;
import com.ibm.rtccore.util.AbstractCommand;
import com.ibm.rtccore.util.CommandDispatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.ProxyHost;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * State is shared with the relogin Timer's own background thread, so the two login flags are
 * volatile to let that thread and request callers see each other's updates.
 */
public class HttpClientManager implements IHttpClientManager {

	/**
	 * Logging
	 */
	private static final Logger logger = Logger.getLogger(HttpClientManager.class.getName());

	/**
	 * Base URL of the server, or of the reverse proxy in the proxy modes. getHttpClient parses it
	 * into the host configuration, and token logins parse it into the cookie domain.
	 */
	private String 		host 			= null;
	
	private String 		userName 		= null; 
	private String 		userPassword	= null; 
	/**
	 * Context root put before each auth path: "ccm" gives "/ccm/j_security_check", and null leaves
	 * the paths as they stand. The connect methods overwrite it only with a non-null value, so an
	 * earlier prefix survives a later connect that passes null.
	 */
	private String 		loginUrlPrefix  = null;
	private String 		loginAuthUrl	= "/j_security_check";
	private String      tokenCheckUrl   = "/token_check.jsp";
	private String 		logoutAuthUrl	= "/ibm_security_logout";
	/**
	 * Path of the token verification page. setTokenVerifyUrl stores it with a leading slash.
	 */
	private String      tokenVerifyUrl  = null;

	private String      proxyUserName   = null;
	private String 		proxyUserPassword = null;
	
	/**
	 * Account for the server behind a reverse proxy. In the reverse proxy modes the proxy's own
	 * account is kept in userName and userPassword instead.
	 */
	private String      destinationUserName = null;
	private String      destinationPassword = null; 
	/**
	 * Path prefix on the reverse proxy, such as "/rp", put ahead of the context root in the login,
	 * verify and token check paths.
	 */
	private String      proxySuffixPath     = null;
	/**
	 * Holds one of the four constants below. login() sends 0 and 2 to loginDirect, and 1 and 3 to
	 * loginViaReverseProxy.
	 */
	private int         connectionType      = 0;
	
	public static int DIRECT_CONNECTION = 0;
	public static int VIA_REVERSE_PROXY = 1;
	public static int VIA_FORWARD_PROXY = 2;
	public static int VIA_FORWARD_REVERSE_PROXIES = 3;
	
	
	private static String JSESSIONID	= "JSESSIONID";
	
	/**
	 * Forward proxy, or null for none. It is read only when getHttpClient builds a new client.
	 */
	private ProxyHost 	proxyHost 		= null;
	
	private HttpClient 	httpClient 		= null;

	private CommandDispatcher postDispatcher = null;
	private CommandDispatcher getDispatcher = null;
	
	private NotificationCenter notificationCenter = null;
	
	/**
	 * These limits and timeouts (timeouts in milliseconds, one minute by default) are applied only
	 * when getHttpClient builds a new client.
	 */
	private int maxConnectionsPerHost = 10;
	private int connectionTimeout = 1000 * 60;
	private int soTimeout = 1000 * 60;
	
	/**
	 * Sent as the LtpaToken cookie on token logins. hasLtpaTokens overwrites it from a login
	 * response.
	 */
	private String ltpaToken = null;
	/**
	 * isLoggedIn gates every execMethod send. While isLoggingIn is true, execMethod sleeps between
	 * its retries instead of passing through them at once.
	 */
	private volatile boolean isLoggedIn = false;
	private volatile boolean isLoggingIn = false;
	
	private boolean loginViaTokens = false;
	private boolean notifyLoginStatus = true;

	/**
	 * The pending relogin. setReloginTimer replaces it and stop() cancels it.
	 */
	protected Timer loginTimer = null;

	/**
	 * execLoginMethod and executeTokenVerify write into this object without a null check, so
	 * login() has to create it before either runs.
	 */
	private LoginResult loginResult = null;
	
	public HttpClientManager(CommandDispatcher postDispatcher, CommandDispatcher getDispatcher, NotificationCenter notificationCenter) {
		this.postDispatcher = postDispatcher;
		this.getDispatcher = getDispatcher;
		this.notificationCenter = notificationCenter;
	}
	
	/**
	 * These values take effect only when getHttpClient next builds a client, that is, after
	 * setCredentials has dropped the cached one.
	 */
	public void setConnectionInfo(int maxConnectionsPerHost, int connectionTimeout, int soTimeout) {
		this.maxConnectionsPerHost = maxConnectionsPerHost;
		this.connectionTimeout = connectionTimeout;
		this.soTimeout = soTimeout;
	}
	
	public void setLoginViaTokens(boolean useToken) {
		this.loginViaTokens = useToken;
	}
	
	/**
	 * Trims the path and adds a leading slash, so " check.jsp" becomes "/check.jsp" and
	 * "/check.jsp" is kept as is. A null argument fails on trim with a NullPointerException.
	 */
	public void setTokenVerifyUrl(String tokenVerify) {
		this.tokenVerifyUrl = tokenVerify.trim();
		if(!tokenVerifyUrl.startsWith("/")){
			tokenVerifyUrl = "/" + tokenVerifyUrl;
		}
	}
	
	/**
	 * Direct token mode. userName is assigned here without setCredentials, so a cached client is
	 * kept and userPassword keeps its previous value.
	 */
	public void connectWithLtpaToken(String hostUrl, String userName, String ltpaToken, String loginUrlPrefix, String tokenVerifyUrl) {
		this.host = hostUrl;
		this.userName = userName;
		this.ltpaToken = ltpaToken;
		this.setTokenVerifyUrl(tokenVerifyUrl);
		proxyHost = null;
		setLoginViaTokens(true);
		if(loginUrlPrefix != null){
			this.loginUrlPrefix = loginUrlPrefix ;
		}
		this.setConnectionType(DIRECT_CONNECTION);
	}
	
	/**
	 * The direct variant runs first because it clears proxyHost and sets the type; the forward
	 * proxy and VIA_FORWARD_PROXY are applied after it.
	 */
	public void connectWithLtpaTokenViaProxy(String host, String userName, String ltpaToken, String proxy, int proxyPort, String proxyUserName, String proxyPassword, String loginUrlPrefix, String tokenVerifyUrl) {
		connectWithLtpaToken(host, userName, ltpaToken, loginUrlPrefix, tokenVerifyUrl);
		proxyHost = new ProxyHost(proxy, proxyPort);
		setProxyCredentials(proxyUserName,proxyPassword);
		this.setConnectionType(VIA_FORWARD_PROXY);
	}
	
	/**
	 * connect stores the proxy account in userName and userPassword and turns token mode off. For
	 * that reason setLoginViaTokens(true) has to come after it.
	 */
	public void connectWithTokenViaReverseProxy(String proxyHostName, String proxySuffixPath, String proxyUserName, String proxyPassword, String userName, String webServiceLtpaToken, String loginUrlPrefix, String tokenVerifyUrl){
		connect(proxyHostName, proxyUserName, proxyPassword, loginUrlPrefix);
		this.destinationUserName = userName;
		this.ltpaToken = webServiceLtpaToken;
		this.setTokenVerifyUrl(tokenVerifyUrl);
		this.setLoginViaTokens(true);
		this.proxySuffixPath = proxySuffixPath;
		this.setConnectionType(VIA_REVERSE_PROXY);
	}
	
	/**
	 * connectWithProxy also goes through connect, which clears token mode, so the token settings
	 * and the connection type are applied only after it returns.
	 */
	public void connectWithTokenViaForwardReverseProxies(String reverseProxyHostName, String reverseProxySuffixPath, String reverseProxyUserName, String reverseProxyPassword, String forwardProxyHostName, int forwardProxyPort, String forwardProxyUserName, String forwardProxyPassword, String webServiceUserName, String webServiceLtpaToken, String loginUrlPrefix, String tokenVerifyUrl){
		connectWithProxy(reverseProxyHostName, reverseProxyUserName, reverseProxyPassword, forwardProxyHostName, forwardProxyPort, forwardProxyUserName, forwardProxyPassword, loginUrlPrefix);
		this.proxySuffixPath = reverseProxySuffixPath;
		this.destinationUserName = webServiceUserName;
		ltpaToken = webServiceLtpaToken;
		setTokenVerifyUrl(tokenVerifyUrl);
		setLoginViaTokens(true);
		this.setConnectionType(VIA_FORWARD_REVERSE_PROXIES);
	}
	
	/**
	 * Base of every other connect variant. It resets token mode, the forward proxy and the
	 * connection type to direct; the callers then put their own settings on top.
	 */
	public void connect(String host, String userName, String userPassword, String loginUrlPrefix) {
		
		if(logger.isLoggable(Level.FINE)){
			logger.log(Level.FINE, "connect entry: " + userName + ", " + loginUrlPrefix);
		}
		
		this.host = host;
		// This may drop the cached HttpClient, so the next request builds one for this host.
		setCredentials(userName, userPassword);
		setLoginViaTokens(false);
		proxyHost = null;
		if(loginUrlPrefix != null){
			this.loginUrlPrefix = loginUrlPrefix ;
		}
		this.setConnectionType(DIRECT_CONNECTION);
		
		if(logger.isLoggable(Level.FINE)){
			logger.log(Level.FINE, "connect exit" );
		}
	}

	/**
	 * The forward proxy is set after connect because connect clears it.
	 */
	public void connectWithProxy(String host, String userName, String userPassword, String proxy, int proxyPort, String proxyUserName, String proxyPassword, String loginUrlPrefix) {
		connect(host, userName, userPassword, loginUrlPrefix);
		proxyHost = new ProxyHost(proxy, proxyPort);
		setProxyCredentials(proxyUserName, proxyPassword);
		this.setConnectionType(VIA_FORWARD_PROXY);
	}
	
	/**
	 * The proxy account goes into the HttpClient's server credentials, while userName and password
	 * are posted later by loginViaReverseProxy as j_username and j_password.
	 */
	public void connectViaReverseProxy(String proxyHostName, String proxySuffixPath, String proxyUserName, String proxyPassword, String userName, String password, String loginUrlPrefix){
		connect(proxyHostName, proxyUserName, proxyPassword, loginUrlPrefix);
		this.destinationUserName = userName;
		this.destinationPassword = password;
		this.proxySuffixPath = proxySuffixPath;
		this.setConnectionType(VIA_REVERSE_PROXY);
	}
	
	public void connectViaForwardReverseProxies(String reverseProxyHostName, String reverseProxySuffixPath, String reverseProxyUserName, String reverseProxyPassword, String forwardProxyHostName, int forwardProxyPort, String forwardProxyUserName, String forwardProxyPassword, String webServiceUserName, String webServicePassword, String loginUrlPrefix){
		connectWithProxy(reverseProxyHostName, reverseProxyUserName, reverseProxyPassword, forwardProxyHostName, forwardProxyPort, forwardProxyUserName, forwardProxyPassword, loginUrlPrefix);
		this.proxySuffixPath = reverseProxySuffixPath;
		this.destinationUserName = webServiceUserName;
		this.destinationPassword = webServicePassword;
		this.setConnectionType(VIA_FORWARD_REVERSE_PROXIES);
	}

	private String parseDomainFromUrl(String url) {
		
		if(logger.isLoggable(Level.FINER)){
			logger.log(Level.FINER, "parseDomainFromUrl entry: " + url );
		}
		
		int beginIndex = 0;
		int endIndex = url.length();

		if (url.indexOf("//") >= 0) {
			beginIndex = url.indexOf("//") + 2;
		}
	
		// A colon is looked for first, so a port ends the host. Only when there is no colon does
		// the first slash end it.
		if (url.indexOf(":", beginIndex) >= 0) {
			endIndex = url.indexOf(":", beginIndex);
		} else if (url.indexOf("/", beginIndex) >= 0) {
			endIndex = url.indexOf("/", beginIndex);
		}
	
		String hostName = url.substring(beginIndex, endIndex);
		int prevDot = 0;
		int lastDot = hostName.length();
	
		if (hostName.lastIndexOf(".") >= 0) {
			lastDot = hostName.lastIndexOf(".");
		}
		if (hostName.substring(0, lastDot).lastIndexOf(".") > 0) {
			prevDot = hostName.substring(0, lastDot).lastIndexOf(".") + 1;
		}

		if(logger.isLoggable(Level.FINER)){
			logger.log(Level.FINER, "parseDomainFromUrl exit: " + hostName.substring(prevDot));
		}
		
		return hostName.substring(prevDot);
	}
	
	private void addTokenAsCookie(){
		// The leading dot makes the cookie cover every host of that domain, for example
		// ".example.com".
		String domain = "." + parseDomainFromUrl(host);
		if(logger.isLoggable(Level.FINEST)){
			logger.log(Level.FINEST, "Using cookie domain: " + domain);
		}
    	// The path is "/" and the cookie is not secure. A max age of -1 sets no expiry, so the
    	// cookie lasts as long as the client state does.
    	Cookie cookie = new Cookie(domain, "LtpaToken", ltpaToken, "/", -1, false);
    	cookie.setDomainAttributeSpecified(true);
    	cookie.setPathAttributeSpecified(true);
		getHttpClient().getState().addCookie(cookie);		
	}

	/**
     * Sends the LTPA token as a cookie to the token verification URL
     * to log in without a password.
	 */
	private void sendLoginWithToken(){
		
		if(logger.isLoggable(Level.FINE)){
			logger.log(Level.FINE, "sendLoginWithToken entry");
		}
		
    	// The cookie has to be in the client state before the GET, because the verify request
    	// carries no other credential.
    	addTokenAsCookie();
    	
    	String verifyUrl = null;
    	// With context root "ccm" and verify path "/check.jsp", the request goes to
    	// "/ccm/check.jsp".
    	if(getAuthenticationContextRoot() != null) {
    		verifyUrl = "/" + getAuthenticationContextRoot() + tokenVerifyUrl;
    	} else {
    	    verifyUrl = tokenVerifyUrl;
    	}
    	if(logger.isLoggable(Level.FINE)){
    		logger.fine("sendLoginWithToken verifyUrl: " + verifyUrl);
    	}
			
		GetMethod tokenVerify = new GetMethod(verifyUrl);
		tokenVerify.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		// The outcome is handled by VerifyTokenHandler, not by the handler that was given to
		// login().
		executeTokenVerify(tokenVerify, new VerifyTokenHandler());

		if(logger.isLoggable(Level.FINE)){
			logger.fine("sendLoginWithToken exit");
		}

	}
	
	/**
	 * Works like sendLoginWithToken, but the verify path also gets the proxy suffix, for example
	 * "/rp" + "/ccm" + "/check.jsp". Redirects are not followed, so a proxy redirect comes back as
	 * a non-200 status, which VerifyTokenHandler treats as a failed login.
	 */
	private void sendLoginViaReverseProxyWithToken(){
		addTokenAsCookie();

    	String verifyUrl = null;
    	if(getAuthenticationContextRoot() != null) {
    		if(getProxySuffixPath() != null){
    			verifyUrl = getProxySuffixPath() + "/" + getAuthenticationContextRoot() + tokenVerifyUrl;
    		} else {
    			verifyUrl = "/" + getAuthenticationContextRoot() + tokenVerifyUrl;
    		}	
    	} else {
    		if(getProxySuffixPath() != null){
    			verifyUrl = getProxySuffixPath() + tokenVerifyUrl;
    		} else {
    			verifyUrl = tokenVerifyUrl;
    		}
    	}
    	
    	if(logger.isLoggable(Level.FINE)){
    		logger.fine("sendLoginWithToken entry: " + verifyUrl);
    	}
			
		GetMethod tokenVerify = new GetMethod(verifyUrl);
		tokenVerify.setFollowRedirects(false);
		tokenVerify.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		executeTokenVerify(tokenVerify, new VerifyTokenHandler());

		if(logger.isLoggable(Level.FINE)){
			logger.fine("sendLoginWithToken exit");
		}
	}
	
  	/**
  	 * Sends the verify request without execMethod's logged-in wait, since the session is not
  	 * logged in yet. Unlike execMethod, it calls the handler even when the request threw and the
  	 * status stayed 0. Method, status, any exception and the tokenHandlingNeeded mark are stored
  	 * in loginResult before the handler runs.
  	 */
  	protected int executeTokenVerify(HttpMethod method, ResponseHandler responseHandler){
  		if(logger.isLoggable(Level.FINE)){
  			logger.log(Level.FINE, "executeTokenVerify entry" );
  		}
  		
		int statusCode = 0;
		try{
			if (logger.isLoggable(Level.FINER)){
				logger.log(Level.FINER, method.getName() + ":" + System.currentTimeMillis() + ": " + method.getURI());
			}
			statusCode = getHttpClient().executeMethod(method);
			if (logger.isLoggable(Level.FINER)){
				logger.log(Level.FINER, "Method status: " + statusCode + ":" + System.currentTimeMillis() + " " + method.getPath());
			}
		} catch(Exception e){
			logger.log(Level.SEVERE, "execMethod: " + getHttpClient().getHost() + ", " + method.getPath(),e);
			loginResult.executionException = e;
		} finally{
			loginResult.method = method;
			loginResult.statusCode = statusCode;
			loginResult.tokenHandlingNeeded = true;
			if(responseHandler != null) {
				try{
					responseHandler.processResponse(statusCode, method);
				} catch (Throwable e){
					logger.log(Level.SEVERE, " calling processResponse", e);
				}
			}
			// The connection is released only after the handler has read the response.
			method.releaseConnection();
		}
   		if(logger.isLoggable(Level.FINE)){
   			logger.log(Level.FINE, "executeTokenVerify exit: " + statusCode);
   		}
		return statusCode;
  	}
  	
  	
  	/**
  	 * Posts to the logout path through execMethod, so it is sent only while logged in. It neither
  	 * clears isLoggedIn nor cancels the relogin timer.
  	 */
  	public void logout(){ 
		if(logger.isLoggable(Level.FINE)){
			logger.log(Level.FINE, "logout entry");
		}
	
		String logoutUrl = null;

		if(getAuthenticationContextRoot() != null) {
			logoutUrl = "/" + getAuthenticationContextRoot() + logoutAuthUrl;
		} else {
			logoutUrl = logoutAuthUrl;
		}
		
		if(logger.isLoggable(Level.FINEST)){
			logger.log(Level.FINEST, "logoutUrl: "+ logoutUrl);		
		}	

		PostMethod logout = new PostMethod(logoutUrl);
		logout.setFollowRedirects(false);
		logout.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		execMethod(logout);
	
		if(logger.isLoggable(Level.FINE)){
			logger.log(Level.FINE, "logout exit");
		}	
	}
	
	/**
	 * Returns the result of the request this login sent. Requests made meanwhile wait for it in
	 * execMethod.
	 */
	public LoginResult login() {
		loginResult = new LoginResult();
		// Raised before the request so that concurrent execMethod calls sleep between retries
		// instead of giving up at once.
		isLoggingIn = true;
		// This handler has no request to retry and notifies on success. Only the form-login path
		// uses it; token logins use VerifyTokenHandler.
		login(new LoginResponse(null, null, true));
		// Lowered here on every outcome, failures included, once the synchronous login call
		// returns.
		isLoggingIn = false;
		return loginResult;
	}
	
	/**
	 * A connection type outside the four constants sends nothing and leaves loginResult empty.
	 */
	protected void login(ResponseHandler responseHandler) {
		int connectionType = getConnectionType();
		if (connectionType == DIRECT_CONNECTION || connectionType == VIA_FORWARD_PROXY)
			loginDirect(responseHandler);
		else if(connectionType == VIA_REVERSE_PROXY || connectionType == VIA_FORWARD_REVERSE_PROXIES){
			loginViaReverseProxy(responseHandler);	
		}
	}
	
	/**
	 * In token mode loginUrl is not used and the cookie is verified instead. Otherwise j_username
	 * and j_password are posted as form fields to the context-root login path, for example
	 * "/ccm/j_security_check".
	 */
	protected void loginDirect(ResponseHandler responseHandler){

		if(logger.isLoggable(Level.FINE)){
			logger.log(Level.FINE, "loginDirect entry");
		}

		String loginUrl = null;
		
		if(getAuthenticationContextRoot() != null) {
			loginUrl = "/" + getAuthenticationContextRoot() + loginAuthUrl;
		} else {
			loginUrl = loginAuthUrl;
		}		
			
		if(loginViaTokens) {
			sendLoginWithToken();
		} else {
			if(logger.isLoggable(Level.FINEST)){
				logger.log(Level.FINEST, "loginDirect using username/password: " + getUserName());
			}
			PostMethod login = new PostMethod(loginUrl);
			// getUserName falls back to the destination user name when userName is empty.
			login.addParameter("j_username", getUserName());
			login.addParameter("j_password", getUserPassword());
			login.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
	
			// execLoginMethod skips execMethod's logged-in check, which would otherwise hold back
			// the login itself.
			execLoginMethod(login, responseHandler);
		}

		if(logger.isLoggable(Level.FINE)){
			logger.log(Level.FINE, "loginDirect exit");
		}

	}
	
	/**
	 * Builds the login path from the proxy suffix and the context root: suffix "/rp" and root
	 * "ccm" give "/rp/ccm/j_security_check", and with neither it is "/j_security_check".
	 */
	protected void loginViaReverseProxy(ResponseHandler responseHandler){
		String loginUrl = null;
		if(getAuthenticationContextRoot() != null) {
			if(getProxySuffixPath() != null){
				loginUrl = getProxySuffixPath() + "/" + getAuthenticationContextRoot() + loginAuthUrl;
			} else {
				loginUrl = "/" + getAuthenticationContextRoot() + loginAuthUrl;
			}
		} else {
			if(getProxySuffixPath() != null){
				loginUrl = getProxySuffixPath() + loginAuthUrl;
			} else 
				loginUrl = loginAuthUrl;
		}		

		if(loginViaTokens) {
			sendLoginViaReverseProxyWithToken();
		} else {
			PostMethod login = new PostMethod(loginUrl);
			
			// The destination account logs in to the server behind the proxy, not the proxy
			// account kept in userName.
			NameValuePair data[] = {
					new NameValuePair("j_username", getDestinationUserName()),
					new NameValuePair("j_password", getDestinationPassword())
			};
			
			login.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);

			//post data
			login.addParameters(data);
			
			execLoginMethod(login, responseHandler);
		}
		
	}

	/*
	 * Asks the server how long the LTPA token remains valid; the response
	 * handler schedules a relogin shortly before the token expires.
	 */
	public void getTimeToLiveForLTPATokens() {
		// The proxy suffix is put in front only when a context root is also set. Without a root
		// the path is "/token_check.jsp".
		String tokenCheckPath = "";
    	if(getAuthenticationContextRoot() != null) {
    		if(getProxySuffixPath() != null){
    			tokenCheckPath = getProxySuffixPath() + "/" + getAuthenticationContextRoot() + tokenCheckUrl;
    		} else {
    			tokenCheckPath += "/" + getAuthenticationContextRoot() + tokenCheckUrl;
    		}	
    	} else {
    		tokenCheckPath += tokenCheckUrl;
    	}

		GetMethod updateMethod = new GetMethod(tokenCheckPath);
		updateMethod.setFollowRedirects(false);
		updateMethod.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		// Sent through execMethod, so it goes out only while isLoggedIn is true. Both success
		// handlers set that flag before calling this.
		execMethod(updateMethod, new TokenTimeOutHandler());	
	}
	
	protected void setLtpaToken(String ltpaToken) {
		this.ltpaToken = ltpaToken;
	}
	
	protected void setReloginTimer(long timeRemaining){
		// Relogs two minutes early: a time to live of 7200000 ms gives a delay of 7080000 ms.
		// Values under 120000 make the delay negative, and Timer.schedule rejects that with an
		// IllegalArgumentException.
		timeRemaining = (timeRemaining - (1000 * 60 * 2));

		logger.info("Setting Relogin Timer -- " + timeRemaining);

		// Only the latest relogin stays pending.
		stop();
		// A fresh Timer is needed each time because a cancelled Timer cannot schedule again.
		loginTimer = new Timer();
		loginTimer.schedule(new TimerTask(){
			
			// Raising isLoggingIn before clearing the logged-in flag makes requests queued meanwhile
			// wait in execMethod rather than go out with the expiring token.
			public void run(){
				isLoggingIn = true;
				setLoggedIn(false);
				logger.info("Relogging in now");
				// login() runs on the Timer's thread. It replaces loginResult and lowers
				// isLoggingIn when it returns.
				login();
			}
		}, timeRemaining);
	}

	/**
	 * Cancels the pending relogin and does nothing when none is pending.
	 */
	public void stop() {
		if (loginTimer != null) {
			loginTimer.cancel();
			loginTimer = null;
		}
	}

	/**
	 * Drops the cached HttpClient when either argument is not the same reference as the stored
	 * value, so the next getHttpClient builds a client from the current host, proxy, limits and
	 * credentials. This method and getHttpClient are synchronized on the same instance, so a reset
	 * cannot interleave with a build.
	 */
	public synchronized void setCredentials(String userName, String userPassword) {
		if (this.userName != userName || this.userPassword != userPassword)
			httpClient = null;
		this.userName = userName;
		this.userPassword = userPassword;
	}

	public synchronized void setProxyCredentials(String proxyUserName, String proxyUserPassword) {
		this.proxyUserName = proxyUserName;
		this.proxyUserPassword = proxyUserPassword;
	}
	
	protected void setConnectionType(int connectionType){
		this.connectionType = connectionType;
	}
	
	public int getConnectionType(){
		return this.connectionType;
	}
	
	public String getAuthenticationContextRoot(){
		return this.loginUrlPrefix;
	}
	
	public String getHost() {
		return host;
	}

	public String getUserName() {
		String username = null;
		// Returns userName unless it is null or empty, otherwise the destination user name under
		// the same test, otherwise null.
		if ( (userName != null) && (!userName.equals("")) ) {
			username = userName;
		} else if ((getDestinationUserName() != null) && (!getDestinationUserName().equals(""))) {
			username = getDestinationUserName();
		}  
		return username;
	}
	
	public String getUserPassword() {
		return userPassword;
	}
	
	public String getDestinationUserName(){
		return destinationUserName;
	}
	
	public String getProxySuffixPath(){
		return proxySuffixPath;
	}
	
	public String getDestinationPassword(){
		return destinationPassword;
	}	
	
	public void post(HttpMethod method) {
		// Queues the request; the command later runs execMethod, so the same logged-in wait
		// applies to it.
		postDispatcher.postCommand(new HttpCommand(method, null));
	}

	public void post(HttpMethod method, ResponseHandler responseHandler) {
		postDispatcher.postCommand(new HttpCommand(method, responseHandler));
	}

	
	public void get(HttpMethod method, ResponseHandler responseHandler) {
		// Queued on the get dispatcher, which clearGetDispatcher can empty on its own, separately
		// from the post queue.
		getDispatcher.postCommand(new HttpCommand(method, responseHandler));
	}

	public void pauseClient() {
		getDispatcher.pause();
		postDispatcher.pause();
	}

	public void unpauseClient() {
		getDispatcher.unpause();
		postDispatcher.unpause();
	}

	public void clearGetDispatcher() {
		getDispatcher.clear();
	}

	public NotificationCenter getNotificationCenter() {
		return notificationCenter;
	}

	
	public int execMethod(HttpMethod method) {
		return execMethod(method, null);
	}
	
	/**
	 * If not logged in, makes up to five passes and sleeps 100 ms in a pass only while a login is
	 * in progress, so a caller waits about half a second at most. With no login running, the
	 * passes end without sleeping. If still not logged in after that, nothing is sent, LoginError
	 * is notified and 0 is returned. A 0 is also returned when the send throws.
	 */
	public int execMethod(HttpMethod method, ResponseHandler responseHandler) {
		
		if(logger.isLoggable(Level.FINE)){
			logger.log(Level.FINE, "execMethod entry");
		}
		
		int statusCode = 0;
		int numRetries = 0;
		int maxRetries = 5;
		// Wait for a login in progress, giving up after maxRetries attempts
		while (isLoggedIn() == false) {
			if (numRetries == maxRetries) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINE, "execMethod retries = " + maxRetries + ", giving up");
				}
				break;
			}
			if (isLoggingIn) {
				try {
					if(logger.isLoggable(Level.FINEST))
						logger.finest("execMethod:: isLoggingIn=true; Putting thread to sleep");
					Thread.sleep(100);
					if(logger.isLoggable(Level.FINEST))
						logger.finest("execMethod:: Woke up from sleep. Trying to execute method");
				} catch (InterruptedException e) {
					// An interrupted sleep is logged, and the pass still counts toward the five.
					if(logger.isLoggable(Level.INFO))
						logger.log(Level.INFO, "Interrupted exception in execMethod", e);
				}
			}

			numRetries++;
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("Number of retries so far:: " + numRetries);
			}
		}
		
		if (isLoggedIn()) {
		
			try{
				try {
					if (logger.isLoggable(Level.FINE)){
						logger.log(Level.FINE, method.getName() + ":" + method.hashCode() + ": " + method.getURI());
					}
					statusCode = getHttpClient().executeMethod(method);
					if (logger.isLoggable(Level.FINE)){
						logger.log(Level.FINE, "Method status: " + statusCode + ":" + method.hashCode() + " " + method.getPath());
					}
				} catch (Exception e) {
					if(logger.isLoggable(Level.INFO)){
						logger.log(Level.INFO, "execMethod", e);						
					}
				}
			} finally {
				// The handler is skipped for status 0, so it only ever sees responses that
				// arrived.
				if ((responseHandler != null) && statusCode != 0) {
					try{
						responseHandler.processResponse(statusCode, method);
					} catch (Throwable e){
						logger.log(Level.SEVERE, " calling processResponse", e);
					}
				}
				// The connection is released after the handler, so the body can still be read
				// inside processResponse.
				method.releaseConnection();
			}
			
		} else {
			notificationCenter.notify(this, "LoginError", null);
		}

		if(logger.isLoggable(Level.FINE)){
			logger.log(Level.FINE, "execmethod exit: " + statusCode);
		}
		
		return statusCode;
	}

	/**
	 * Sends a login request without waiting on isLoggedIn. Method, status and any exception go
	 * into loginResult, which login() has to have created. The handler is skipped when the status
	 * is 0.
	 */
	private int execLoginMethod(HttpMethod method, ResponseHandler responseHandler) {
		
		if(logger.isLoggable(Level.FINE)){
			logger.log(Level.FINE, "execLoginMethod entry");
		}

		int statusCode = 0;
		
		try{
			try {
				if (logger.isLoggable(Level.FINE)){
					// The path only, since the query string may carry credentials
					logger.log(Level.FINE, method.getName() + ":" + System.currentTimeMillis() + ": " + method.getPath());
				}
				statusCode = getHttpClient().executeMethod(method);
				if (logger.isLoggable(Level.FINE)){
					logger.log(Level.FINE, "Method status: " + statusCode + ":" + System.currentTimeMillis() + " " + method.getPath());
				}
			} catch (Exception e) {
				if(logger.isLoggable(Level.SEVERE)){
					logger.log(Level.SEVERE, "execMethod", e);						
				}
				loginResult.executionException = e;
			}
		} finally {
			loginResult.method = method;
			loginResult.statusCode = statusCode;
			if ((responseHandler != null) && statusCode != 0) {
				try{
					responseHandler.processResponse(statusCode, method);
				} catch (Throwable e){
					logger.log(Level.SEVERE, " calling processResponse", e);
				}
			}
			method.releaseConnection();
		}
		
		if(logger.isLoggable(Level.FINE)){
			logger.log(Level.FINE, "execLoginMethod exit: " + statusCode);
		}

		return statusCode;
	}

	/**
	 * Reads the body line by line and ends each line with "\n", so "a\r\nb" becomes "a\nb\n". The
	 * InputStreamReader uses the platform default charset. No body gives "", and an IOException
	 * returns what had been read up to that point.
	 */
	public String getResponseAsString(HttpMethod method){
		StringBuffer  stringBuffer = new StringBuffer();
		try {
			InputStream inputStream = method.getResponseBodyAsStream();
			if (inputStream != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				String str = reader.readLine();
				while (str != null) {
					stringBuffer.append(str + "\n");
					str = reader.readLine();
				}
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, "validateResponse", e);
		}
		
		return stringBuffer.toString();
	}

	public Cookie[] getCookies(){
		// Builds the client first if none is cached.
		return getHttpClient().getState().getCookies();
	}
	
	public void setLoggedIn(boolean loggedIn) {
		logger.info("Setting logged in: " + loggedIn);
		isLoggedIn = loggedIn;
	}
	
	public boolean isLoggedIn() {
		return isLoggedIn;
	}
	
	
	/**
	 * Reports the current flag only, as a token login ends; it sends no request.
	 */
	protected void notifyLoginStatus() {
		if (isLoggedIn()) {
			notificationCenter.notify(this, "LoginSuccess", null);
		} else {
			notificationCenter.notify(this, "LoginError", null);
		}
		
	}

	/**
	 * Builds the client on first use or after setCredentials has dropped it. It uses a pooled
	 * multi-threaded connection manager with the configured limits and timeouts, one Cookie header
	 * per request and UTF-8 content. Host and proxy are copied from the fields at build time.
	 */
	public synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			HttpConnectionManagerParams connectionManagerParams = new HttpConnectionManagerParams();
			connectionManagerParams.setDefaultMaxConnectionsPerHost(maxConnectionsPerHost);
			connectionManagerParams.setConnectionTimeout(connectionTimeout);
			connectionManagerParams.setSoTimeout(soTimeout);
			MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
			connectionManager.setParams(connectionManagerParams);
			httpClient = new HttpClient(connectionManager);
			httpClient.getParams().setParameter(HttpMethodParams.SINGLE_COOKIE_HEADER, Boolean.TRUE);
			httpClient.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, "UTF-8");
							
			try {
				// If the host does not parse as a URI, the stack trace is printed and the client
				// is returned without host configuration or credentials.
				URI uri = new URI(getHost(), false);
				HostConfiguration configuration = new HostConfiguration();
				configuration.setHost(uri);
				
				if (proxyHost != null) 
					configuration.setProxyHost(proxyHost);
				
				httpClient.setHostConfiguration(configuration);
				// Server credentials cover the host and port for any realm, and are set only when
				// a non-empty password is present.
				if (userPassword != null && !userPassword.equals("")) {
					httpClient.getState().setCredentials(
							new AuthScope(uri.getHost(), uri.getPort(), AuthScope.ANY_REALM),
							new UsernamePasswordCredentials(userName, userPassword));
				}
				// Proxy credentials are set only when there is a proxy host and both the proxy
				// user and the proxy password are non-empty.
				if (proxyHost != null && proxyUserName != null && !proxyUserName.equals("") && proxyUserPassword != null && !proxyUserPassword.equals("")) {
					httpClient.getState().setProxyCredentials(
							new AuthScope(proxyHost.getHostName(), proxyHost.getPort(), AuthScope.ANY_REALM),
							new UsernamePasswordCredentials(proxyUserName, proxyUserPassword));
				}
			} catch (URIException e) {
				e.printStackTrace();
			}
		}
		
		return httpClient;
	}
	
	/**
	 * Returns true if any response header value contains "LtpaToken=" or "LtpaToken2=". Only an
	 * LtpaToken value is copied into ltpaToken: for "LtpaToken=abc; Path=/" the value runs from
	 * index 10, just past the 10-character name, to the semicolon at 13, giving "abc". The scan
	 * stops at the first LtpaToken, but keeps going past an LtpaToken2-only header.
	 */
	protected boolean hasLtpaTokens(HttpMethod loginResponse) {

		if(logger.isLoggable(Level.FINE)){
			logger.log(Level.FINE, "hasLtpaTokens entry");
		}

		boolean hasTokens = false;
		Header[] headers = loginResponse.getResponseHeaders();
		int ltpaStartIndex = 0;
		int ltpa2StartIndex = 0;

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Headers received on logging in::");
		}
		for (int i = 0; i < headers.length; i++) {
			if (logger.isLoggable(Level.FINER)) {
				// Header values are not logged since they may carry tokens
				logger.finer(headers[i].getName());  
			}
			
			// "LtpaToken=" does not match inside "LtpaToken2=", because the character after the
			// name differs.
			ltpaStartIndex = headers[i].getValue().indexOf("LtpaToken=");
			ltpa2StartIndex = headers[i].getValue().indexOf("LtpaToken2=");

			if (ltpaStartIndex >= 0) {
				hasTokens = true;
				
			} else if (ltpa2StartIndex >= 0) {
				hasTokens = true;
			}

			if (ltpaStartIndex >= 0) {
				int end = headers[i].getValue().indexOf(";", ltpaStartIndex);
				// With no semicolon, the token runs to the end of the header value.
				if (end < 0) {
					end = headers[i].getValue().length();
				}
				setLtpaToken(headers[i].getValue().substring(ltpaStartIndex + 10, end));
				break;
			}
		}
		
		if(logger.isLoggable(Level.FINE)){
			logger.log(Level.FINE, "hasLtpaTokens exit: " + hasTokens);	
		}
		
		return hasTokens;
	}

	/**
	 * Wraps a request and its handler so a dispatcher can run them later through execMethod.
	 */
	class HttpCommand extends AbstractCommand {
		private HttpMethod method = null;
		private ResponseHandler responseHandler = null;
		
		public HttpCommand(HttpMethod method, ResponseHandler responseHandler) {
			this.method = method;
			this.responseHandler = responseHandler;
		}

		@Override
		public void process() {
			execMethod(method, responseHandler);
		}

	}
	
	/**
	 * Handles a form-login reply. A 302 carrying an LTPA cookie marks the session logged in,
	 * resends retryHttpmethod if one was given, and notifies LoginSuccess when asked to. A 302
	 * without such a cookie notifies LoginError. Any other status notifies LoginError only when no
	 * token is present; otherwise the flags are left unchanged.
	 */
	class LoginResponse implements ResponseHandler {
			
		private HttpMethod retryHttpmethod = null;
		private ResponseHandler retryHandler = null;
		private boolean notifyLoginSuccess = true;
		
		public LoginResponse(HttpMethod retryHttpMethod, ResponseHandler retryResponseHandler, boolean notifyLoginSuccess) {
			this.retryHttpmethod = retryHttpMethod;
			this.retryHandler = retryResponseHandler;
			this.notifyLoginSuccess = notifyLoginSuccess;
		}
		
		public void processResponse(int statusCode, HttpMethod method) {
			
			if(logger.isLoggable(Level.FINE)){
				logger.log(Level.FINE, "LoginResponse.processResponse entry");
			}
			
			if (statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
				
				if(logger.isLoggable(Level.FINEST)){
					logger.log(Level.FINEST, "status code was 302");
				}
				
				if (hasLtpaTokens(method)) {
					
					if(logger.isLoggable(Level.FINEST)){
						logger.log(Level.FINEST, "hasLtpaTokens is true");
					}                        
					
					setLoggedIn(true);
					if (this.retryHttpmethod != null && isLoggedIn()) {
						// The retry runs now that isLoggedIn is true, so it skips execMethod's
						// wait.
						execMethod(retryHttpmethod, retryHandler);
					}
					if (this.notifyLoginSuccess) {
						notificationCenter.notify(this, "LoginSuccess", null);
					}
				} else {
					
					if(logger.isLoggable(Level.FINEST)){
						logger.log(Level.FINEST, "processResponse, hasLtpaTokens is false");
					}
					
					notificationCenter.notify(this, "LoginError", null);
				}
			} else {
				if(logger.isLoggable(Level.FINEST)){
					logger.log(Level.FINEST, "statusCode is not 302");
				}
				if (hasLtpaTokens(method) == false) {	
					
					if(logger.isLoggable(Level.FINEST)){
						logger.log(Level.FINE, "hasLtpaTokens is false");
					}
					
					notificationCenter.notify(this, "LoginError", null);
				}	
			}
			
			// This is also true when an earlier login left the flag set, so a non-302 reply can
			// still start a new time-to-live check and replace the relogin timer.
			if(isLoggedIn()){
				isLoggingIn = false;
				getTimeToLiveForLTPATokens();
			}
			
			if(logger.isLoggable(Level.FINE)){
				logger.log(Level.FINE, "LoginResponse.processResponse exit");
			}
		}

	}
	
	/**
	 * Only status 200 counts as a successful token login. Any other status, including 0 from a
	 * request that threw, leaves isLoggedIn as it was. notifyLoginStatus then reports whatever the
	 * flag holds at that point.
	 */
	class VerifyTokenHandler implements ResponseHandler {
		
		public void processResponse(int statusCode, HttpMethod response) {
			if(statusCode == HttpStatus.SC_OK) {
				if(logger.isLoggable(Level.FINE)) {
					logger.fine("Login succeeded with token");
				}
				setLoggedIn(true);
				isLoggingIn = false;
				getTimeToLiveForLTPATokens();
			} else {
				if(logger.isLoggable(Level.SEVERE)) {
					logger.severe("Login failed with token: " + response.getPath());
				}
			}
			if (notifyLoginStatus)
				notifyLoginStatus();
		}
		
	}

	/**
	 * Expects a 200 body that holds only a number, read after trimming as the remaining
	 * milliseconds: " 3600000\n" gives a relogin in 3480000 ms. A non-numeric body is caught and
	 * logged, and any earlier timer stays in place. Statuses other than 200 do nothing.
	 */
	class TokenTimeOutHandler implements ResponseHandler {

		public void processResponse(int statusCode, HttpMethod response) {
			if(logger.isLoggable(Level.FINE)){
				logger.log(Level.FINE, "TokenTimeOutHandler entry: " + statusCode);
			}
			
			if(statusCode == HttpStatus.SC_OK){
				try{
					String responseBody = response.getResponseBodyAsString();
					long timeToLive = Long.parseLong(responseBody.trim());
					
					if(logger.isLoggable(Level.FINE)){
						logger.log(Level.FINE, "Received LTPA TTL: " + timeToLive);
					}				
					setReloginTimer(timeToLive);	
					
					if(logger.isLoggable(Level.FINER)){
						// Header names are listed only at FINER level, and only after the timer
						// has been set.
						Header[] headers = response.getResponseHeaders();
						logger.finer("Headers received on token check call::");		
						for (int i = 0; i < headers.length; i++) {
							// Header values are not logged since they may carry tokens
							logger.finer(headers[i].getName());  
						}
					}
					
				} catch (Exception e){
					logger.log(Level.SEVERE, e.getMessage(), e);
				}	
			}
			
			if(logger.isLoggable(Level.FINE)){
				logger.log(Level.FINE, "TokenTimeOutHandler exit");
			}
		
		}
	}
	
	public String getLtpaToken() {
		return ltpaToken;
	}

}
