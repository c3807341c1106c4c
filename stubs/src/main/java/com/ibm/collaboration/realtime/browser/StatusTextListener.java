/*
 * Stand-in for the IM client's embedded browser status text listener (the host program that loads
 * this plug-in; not rebuilt).
 */
package com.ibm.collaboration.realtime.browser;

public interface StatusTextListener {

	void changed(StatusTextEvent event);
}
