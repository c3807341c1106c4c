/*
 * Stand-in for the IM client's embedded browser window event (the host program that loads this
 * plug-in; not rebuilt).
 */
package com.ibm.collaboration.realtime.browser;

import org.eclipse.swt.events.TypedEvent;

public class WindowEvent extends TypedEvent {

	private static final long serialVersionUID = 1L;

	public WindowEvent(Browser source) {
		super(source);
	}
}
