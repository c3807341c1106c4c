/*
 * Stand-in for the host's running workbench (org.eclipse.ui; the IM client that loads this
 * plug-in; not rebuilt).
 */
package org.eclipse.ui;

public interface IWorkbench {

	IWorkbenchWindow getActiveWorkbenchWindow();
}
