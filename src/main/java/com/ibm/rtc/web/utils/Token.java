/*
 * Supplies an LTPA token, cached in static fields for ten minutes. When the cache is stale,
 * getLtpaToken tries three sources in order, stops at the first non-empty one, and records the
 * time. The first source is the client's token from HTTPUtils, the second a form login POST to the
 * community host's names.nsf, and the last the community's login token. setUserName replaces the
 * user name sent in that names.nsf login. Because getLtpaToken is synchronized, refreshes do not
 * interleave.
 */
package com.ibm.rtc.web.utils;

import com.ibm.collaboration.realtime.im.community.CommunityInternal;

import java.io.IOException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 *************************************************************************
 * utility to get the LTPA token. The token is cached for ten minutes.
 *************************************************************************
 */
public class Token {
    private static final Logger mLogger 
        = Logger.getLogger(Token.class.getName());    	

    /**
     * 1000 ms × 60 × 10 = 600,000 ms.
     */
    private static final long TEN_MINUTES = 1000 * 60 * 10;
    
    /**
     * Starting at 0 means nothing counts as fresh until a refresh has set it; a null token also
     * forces a refresh.
     */
    private static long lastUpdateTime = 0;
    
    private static String token = null;
    
    private static String mUserName = null;        
    
    /**
     * hostname and portNumber are not used. Example: a token fetched at 1,000,000 ms is returned
     * from the cache at 1,500,000 but refreshed at 1,600,000.
     */
    public static synchronized String getLtpaToken(String httpProtocol, String hostname, String portNumber,
        String stCommunityHostName) {
        
        Date date = new Date();
        long currentTime = date.getTime();  
        if (null != token && currentTime < lastUpdateTime + TEN_MINUTES){   
        	if (mLogger.isLoggable(Level.FINE)) {
        		mLogger.log(Level.FINE,"getLtpaToken using cached token");
        	}
            return token;
        }

        // Resolved before the first source is tried, since both fallbacks below need the
        // community.
        CommunityInternal community = LoginUtil.getCommunity(stCommunityHostName);

        // First try getting the token from the client
        token = HTTPUtils.getUserLtpaToken();
    	if (mLogger.isLoggable(Level.FINE)) {
    		mLogger.log(Level.FINE,"getLtpaToken from community: "
    				+ (token != null && token.length() > 0 ? "found" : "none"));
    	}
    	        
        // An empty string counts as missing, the same as null.
        if (null==token || token.length() == 0) {
        	// if we can't get it from the client, try getting it from the names.nsf
        	token = getLtpaTokenFromNamesNSF(httpProtocol, community);

        	// if we still cannot get it, use the login token of the community
        	if (null==token || token.length()==0){
        		token = community.getLoginToken();
        	}
        }
        
        // Stored even when every source failed; a null token fails the null check above, so the
        // next call retries, while an empty string would be cached for ten minutes.
        lastUpdateTime = currentTime;

        return token;
    }
    
    private static String getLtpaTokenFromWAS(String httpProtocol, String hostname, String portNumber, CommunityInternal community) {
    	
    	String ltpaToken = null;
	    	    
	    return ltpaToken;
    }    

    private static String getLtpaTokenFromNamesNSF(String httpProtocol, CommunityInternal community) {
        String newToken = null;
        String server = community.getHost();
        String username = community.getUsername();
        // Only the user name is replaced; the password still comes from the community.
        if (mUserName != null) {
            username = mUserName;
        }
        String password = community.getPassword();
        String url = httpProtocol + "://" + server + "/names.nsf?Login";
        String redirectTo = httpProtocol + "://" + server;

        HttpClient client = new HttpClient();
        PostMethod method = new PostMethod(url);

        String authString = username + ":" + password;                    
        // getBytes() uses the platform default charset.
        String encodedAuthString = new String(Base64.encodeBase64(authString.getBytes()));
        method.setRequestHeader("Authorization",encodedAuthString);

        NameValuePair[] data = {
        	    new NameValuePair("Username", username),	       
        	    new NameValuePair("Password", password),
        	    new NameValuePair("RedirectTo", redirectTo)
        	};
        method.setRequestBody(data);

        int responseCode = 0;
        try {
        	if (mLogger.isLoggable(Level.FINE)) {
        		mLogger.log(Level.FINE,"getLtpaToken using url: " + url);
        	}
            // The status code is only logged; the headers are scanned whatever it is.
            responseCode = client.executeMethod(method);
            
        	if (mLogger.isLoggable(Level.FINE)) {
        		mLogger.log(Level.FINE,"getLtpaToken: responseCode = " + responseCode);
        	}

            // Takes the first header containing "LtpaToken=", cutting at the next ";" or the
            // value's end: "LtpaToken=abc; Path=/" gives "abc".
            Header[] headers = method.getResponseHeaders();
            for (int i=0; i < headers.length; i++) {
            	String findstr = "LtpaToken=";
            	int start = headers[i].getValue().indexOf(findstr);            		
        		if (start >= 0) {
        			int end = headers[i].getValue().indexOf(";",start);
        			if (end < 0) {
        				end = headers[i].getValue().length();
        			}
        			newToken = headers[i].getValue().substring(start+findstr.length(),end);
        			break;
        		}
            }            	
        } catch (final HttpException he) {        	
        	// A failed request leaves newToken null, so getLtpaToken falls back to the community
        	// login token.
        	if (mLogger.isLoggable(Level.INFO)) {
        		mLogger.log(Level.INFO,"getLtpaToken exception: " + he);
        	}        	
        } catch (final IOException ioe) {        	
        	if (mLogger.isLoggable(Level.INFO)) {
        		mLogger.log(Level.INFO,"getLtpaToken ioexception: " + ioe);
        	}      	
        } finally {
        	// Runs after success and failure alike, so the connection is always handed back.
        	method.releaseConnection();
        }

    	if (mLogger.isLoggable(Level.FINE)) {
    		mLogger.log(Level.FINE,"getLtpaToken newtoken: "
    				+ (newToken != null ? "found" : "none"));
    	}	
        return newToken;
    }       
    
	/**
	 * Override default user name to be used during authentication.
	 * 
	 * @param userName
	 */
	public static void setUserName(String userName) {
		// Not synchronized and does not clear the cached token, so the new name is used only at
		// the next refresh.
		mUserName = userName;
	}    
}
