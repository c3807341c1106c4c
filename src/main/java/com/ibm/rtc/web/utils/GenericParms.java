package com.ibm.rtc.web.utils;

/**
 * The value handed to a window callback's handleEvent.
 */
public class GenericParms {
	/**
	 * Holds the URL-decoded string from callWindowCallback. It stays null when decoding fails.
	 */
	public String mStr;
}
