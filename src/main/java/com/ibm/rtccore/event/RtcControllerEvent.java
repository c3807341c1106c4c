package com.ibm.rtccore.event;

import com.ibm.rtccore.Update;

import org.apache.commons.httpclient.HttpMethod;

/**
 * The data of a controller notification: an update, or the status code (and request) of a failed
 * call.
 */
public class RtcControllerEvent {
	private Update update = null;
	/**
	 * Left 0 for an update event, and update stays null for the status constructors.
	 */
	private int statusCode = 0;
	private HttpMethod method = null;

	public RtcControllerEvent(Update update) {
		this.update = update;
	}

	public RtcControllerEvent(int statusCode) {
		this.statusCode = statusCode;
	}

	public RtcControllerEvent(int statusCode, HttpMethod method) {
		this.statusCode = statusCode;
		this.method = method;
	}

	public Update getUpdate() {
		return update;
	}
}
