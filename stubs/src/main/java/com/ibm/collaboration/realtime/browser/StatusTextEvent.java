/*
 * Stand-in for the IM client's embedded browser status text event (the host program that loads
 * this plug-in; not rebuilt).
 */
package com.ibm.collaboration.realtime.browser;

import org.eclipse.swt.events.TypedEvent;

public class StatusTextEvent extends TypedEvent {

	private static final long serialVersionUID = 1L;

	public String text;

	public StatusTextEvent(Browser source, String text) {
		super(source);
		this.text = text;
	}
}
