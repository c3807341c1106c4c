/*
 * Works out the server URLs and the community used for login. Both URL getters build on
 * HTTPUtils.getBrowserBaseUrl(). getCommunity looks a community up by host through the ServiceHub
 * community service, and falls back to the default community whenever that lookup yields nothing.
 */
package com.ibm.rtc.web.utils;

import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.CommunityServiceInternal;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.servicehub.ServiceHub;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LoginUtil {

    private static final Logger mLogger = Logger.getLogger(LoginUtil.class.getName());
    
    /**
     * Filled on the first getBaseServerUrl call and never reset, so later changes to the browser
     * base URL are not seen there.
     */
    private static String mBaseUrl = null;
    private static String mRestUrl = null;
    private static String mRootContext = null;
    
    public static void setRootContext(String rootContext) {
        mRootContext = rootContext;
    }

    /**
     * The three parameters are ignored; the first call's base URL is returned for the life of the
     * process.
     */
    public static String getBaseServerUrl(String httpProtocol, String hostname, String portNumber) {
        if (mBaseUrl == null) {
            mBaseUrl = HTTPUtils.getBrowserBaseUrl();
        }

        return mBaseUrl;
    }

    /**
     * The parameters are ignored; the result is identical to the no-argument overload.
     */
    public static String getRedirectUrl(String httpProtocol, String hostname, String portNumber, 
                                        String url, String stCommunityHostName) {
        return HTTPUtils.getBrowserBaseUrl() + "redirect.jsp?url=";
    }

    public static String getRedirectUrl() {
        return HTTPUtils.getBrowserBaseUrl() + "redirect.jsp?url=";
    }

    public static CommunityInternal getCommunity(String strCommHost) {
        CommunityInternal comm = null;
        CommunityInternal[] communities;
        try {
            CommunityServiceInternal communityMgr = (CommunityServiceInternal) ServiceHub
                .getService(CommunityServiceInternal.SERVICE_TYPE);
            if (communityMgr != null) {
                // A null or empty host means the default community's own host is looked up.
                if ((strCommHost == null) || strCommHost.length() == 0) {
                    strCommHost = CommunityUtil.getDefaultCommunity().getHost();
                }
                communities = communityMgr.getCommunitiesByHost(strCommHost);
                if (communities != null) {
                    // Both a single match and multiple matches yield the first element; only the
                    // multiple case logs a warning.
                    if (communities.length == 1) {
                        comm = communities[0];
                    } else if (communities.length > 1) {
                        // more than one community on this host; use the first
                        if (mLogger.isLoggable(Level.WARNING)) {
                            mLogger.log(Level.WARNING, "UnexpectedMultiCommunity");
                        }
                        comm = communities[0];
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including one from the service lookup or the default-community call,
            // is only logged at FINE; the fallback below then applies.
            if (mLogger.isLoggable(Level.FINE)) {
                mLogger.log(Level.FINE, "CommunityDetermingException");
            }
        }

        // Reached when there is no community service, the lookup returns null or an empty array,
        // or an exception was caught.
        if (comm == null) {
            // get the default community
            comm = CommunityUtil.getDefaultCommunity();
        }

        return comm;
    }
}
