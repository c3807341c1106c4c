/*
 * Stand-in for the IM client's embedded browser close listener (the host program that loads this
 * plug-in; not rebuilt).
 */
package com.ibm.collaboration.realtime.browser;

public interface CloseWindowListener {

	void close(WindowEvent event);
}
