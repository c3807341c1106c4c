package com.ibm.rtc.web.utils;

import com.ibm.rcp.realtime.livenames.LiveName;

/**
 * The result slot and wait/notify monitor of one name resolution; set by the listener's thread.
 */
class ValueHolder {
	/**
	 * Volatile so a value written by the listener's thread is visible to the thread that reads it.
	 */
	volatile LiveName liveName;
	/** Set under the monitor once the listener has finished, whether or not it found a name. */
	boolean done;
}
