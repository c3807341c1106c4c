/*
 * Stand-in for the host's workbench window (org.eclipse.ui; the IM client that loads this plug-in;
 * not rebuilt).
 */
package org.eclipse.ui;

import org.eclipse.swt.widgets.Shell;

public interface IWorkbenchWindow {

	Shell getShell();
}
