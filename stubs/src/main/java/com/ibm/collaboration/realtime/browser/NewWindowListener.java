/*
 * Stand-in for the IM client's embedded browser new-window listener (the host program that loads
 * this plug-in; not rebuilt).
 */
package com.ibm.collaboration.realtime.browser;

import org.eclipse.swt.widgets.Widget;

public interface NewWindowListener {

	void onAfterNewWindow(Widget widget);

	boolean onBeforeNewWindow(String url);
}
