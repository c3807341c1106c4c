package com.ibm.rtc.web.utils;

/**
 * Keys of the connection properties map given to HTTPUtils.setConnectionProperties.
 */
public interface HTTPConnectivityConstants {

	/** The context root the server authenticates under, e.g. "stwebapi" (no slashes). */
	public static final String AUTHENTICATION_CONTEXT = "authenticationContextRoot"; //$NON-NLS-1$
}
