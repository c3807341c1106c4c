/*
 * Holds the log message texts as static fields that Eclipse NLS fills from the messages bundle
 * when the class first loads, each field bound to the key of the same name.
 */
package com.ibm.rtc.web.core.strings;

import org.eclipse.osgi.util.NLS;

/**
 * Log messages, read from messages.properties beside this class.
 */
public class LogMessages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.rtc.web.core.strings.messages"; //$NON-NLS-1$

	public static String err_PROBLEM_VERIFYING_TOKEN;
	public static String err_VERIFY_TOKEN_RESPONSE;
	public static String err_TOKEN_VERIFY_FAILED;
	public static String warning_JSON_PARSE_ERROR;

	static {
		NLS.initializeMessages(BUNDLE_NAME, LogMessages.class);
	}

	private LogMessages() {
	}
}
