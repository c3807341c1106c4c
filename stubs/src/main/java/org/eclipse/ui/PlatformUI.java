/*
 * Stand-in for the host's workbench access (org.eclipse.ui; the IM client that loads this plug-in;
 * not rebuilt). The real workbench needs the host's OSGi runtime. The active window's shell is a
 * real SWT Shell on the default display, made on first use from the display thread.
 */
package org.eclipse.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public final class PlatformUI {

	private static Shell shell;

	/**
	 * Never null here, unlike Eclipse, which gives null off the UI thread.
	 */
	private static final IWorkbenchWindow window = () -> {
		synchronized (PlatformUI.class) {
			if (shell == null || shell.isDisposed()) {
				shell = new Shell(Display.getDefault());
			}
			return shell;
		}
	};

	private static final IWorkbench workbench = () -> window;

	private PlatformUI() {
	}

	/**
	 * Eclipse throws IllegalStateException before its workbench is created; this stub never does.
	 */
	public static IWorkbench getWorkbench() {
		return workbench;
	}
}
