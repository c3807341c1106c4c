/*
 * Stand-in for the IM client's service hub failure (the host program that loads this plug-in;
 * not rebuilt).
 */
package com.ibm.collaboration.realtime.servicehub;

public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}
}
