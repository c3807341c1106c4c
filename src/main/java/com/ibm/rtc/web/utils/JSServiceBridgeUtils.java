package com.ibm.rtc.web.utils;

import com.ibm.collaboration.realtime.browser.Browser;
import com.ibm.collaboration.realtime.browser.CloseWindowListener;
import com.ibm.collaboration.realtime.browser.NewWindowListener;
import com.ibm.collaboration.realtime.browser.StatusTextEvent;
import com.ibm.collaboration.realtime.browser.StatusTextListener;
import com.ibm.collaboration.realtime.browser.WindowEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

public class JSServiceBridgeUtils {

	private static final String WINDOW_PREFIX = "window";

	private static int WINDOW_COUNTER = 0;

	// Maintain a list of all the created XULRunner windows
	private static HashMap XULRUNNER_WINDOWS = new HashMap();

	private static String mHostName;
	private static String mHostPort;
	public static String mHostCommunityName;

	private static boolean mLoggedIn = false;

	private static ArrayList browsers = new ArrayList();

	private static String mhttppre = "";

	private static boolean mJavaScriptAllowClass = false;

	protected static final Logger logger = Logger
			.getLogger(JSServiceBridgeUtils.class.getName());

	public static ArrayList windowListeners = new ArrayList();

	// UID to callbacks.
	protected static Map windowCallbacks = new HashMap();
	
	/**
	 * Register a new XULRunner window shell instance with an internal list. Use
	 * to faciliate XULRunner window communications.
	 * 
	 * @param shell
	 *            XULRunner window shell instance
	 * @return The window UID for this shell instance; an existing one if the
	 *         shell is already registered
	 */
	public static String registerXULRunnerWindow(Shell shell) {
		// Shells are matched by identity, so registering the same shell again returns its existing
		// UID rather than adding a second entry.
		for (Iterator i = XULRUNNER_WINDOWS.keySet().iterator(); i.hasNext();) {
			Object key = i.next();
			Shell shl = (Shell) XULRUNNER_WINDOWS.get(key);
			if (shl == shell) {
				return (String) key;
			}
		}

		// The counter only grows and is never reset, so each UID is unique for the process's
		// lifetime; the third registration yields "window3".
		WINDOW_COUNTER++;
		String uid = new StringBuilder(WINDOW_PREFIX).append(
				WINDOW_COUNTER).toString();

		XULRUNNER_WINDOWS.put(uid, shell);

		return uid;
	}

	/**
	 * Get previously registered shell instance.
	 * 
	 * @param uid
	 *            Window UID previously used to register the shell
	 * @return Registered shell instance, or null if not found.
	 */
	public static Shell getXULRunnerWindow(String uid) {
		return (Shell) XULRUNNER_WINDOWS.get(uid);
	}

	/**
	 * Unregister XULRunner window shell instance with the internal list. Use to
	 * free up shell instances.
	 * 
	 * @param uid
	 *            Window UID previously used to register the shell
	 */
	public static void unregisterXULRunnerWindow(String uid) {
		XULRUNNER_WINDOWS.remove(uid);
	}

	/**
	 * Query the window ID given the shell reference.
	 * 
	 * @param shell
	 * @return The window ID, or null if the shell is not registered.
	 */
	public static String getXULRunnerWindowID(Shell shell) {
		String uid = null;

		for (Iterator it = XULRUNNER_WINDOWS.entrySet().iterator(); it
				.hasNext();) {
			Map.Entry item = (Map.Entry) it.next();

			if (item.getValue() == shell) {
				uid = (String) item.getKey();
				break;
			}
		}

		return uid;
	}

	/**
	 * Store the host data.
	 */
	public static void setHostData(String hostname, String hostport,
			String hostcommunityname) {
		mHostName = hostname;
		mHostPort = hostport;
		mHostCommunityName = hostcommunityname;
	}

	/**
	 * Set whether or not we are logged in
	 */
	public static void setIsLoggedIn(boolean bLoggedIn) {
		mLoggedIn = bLoggedIn;
	}

	/**
	 * Add a generated UID identifier to a URL
	 * 
	 * @param newshell
	 *            SWT UI Shell
	 * @param url
	 * @return url with uid appended
	 */
	static String addUIDToURL(Shell newshell, String url) {
		if (url.indexOf("?") < 0) {
			url = url + "?";
		} else {
			url = url + "&";
		}

		// This registers the shell as a side effect; a shell already in the map keeps its UID.
		url = url + "windowUid=" + registerXULRunnerWindow(newshell);

		return url;
	}

	/**
	 * Checks if shell has hit display bounds. If so adjust size of x, y. Build
	 * a window to display a web page
	 */
	public static Shell prepURLShell(String strTitle, final int cx, final int cy) {
		Shell newshell = new Shell(Display.getDefault(),
				SWT.SHELL_TRIM | Window.getDefaultOrientation());
		// If the caller gave a size, use it but keep the shell within the
		// display bounds
		if (cx > 0 && cy > 0) {
			Rectangle bounds = newshell.getBounds();
			bounds.height = cy;
			bounds.width = cx;

			Rectangle boundsDisplay = Display.getDefault().getBounds();

			// On a 1024-wide display a requested width of 1100 becomes 1004, and x is then moved
			// left so the right edge fits, never below 0.
			if (bounds.width > boundsDisplay.width) {
				bounds.width = boundsDisplay.width - 20;
			}
			if (bounds.x + bounds.width > boundsDisplay.width) {
				bounds.x = boundsDisplay.width - bounds.width;
				if (bounds.x < 0) {
					bounds.x = 0;
				}
			}
			if (bounds.height > boundsDisplay.height) {
				bounds.height = boundsDisplay.height - 20;
			}
			if (bounds.y + bounds.height > boundsDisplay.height) {
				bounds.y = boundsDisplay.height - bounds.height;
				if (bounds.y < 0) {
					bounds.y = 0;
				}
			}

			newshell.setBounds(bounds);
		}

		newshell.setLayout(new FillLayout());

		if (strTitle != null) {
			newshell.setText(strTitle);
		}

		return newshell;
	}

	private static final String DATA_BROWSER = "browser";

	/**
	 * Build a browser to display a web page
	 * 
	 * @param newshell
	 * @param url
	 * @return the new browser
	 */
	public static Browser prepURLBrowser(Shell newshell, String url,
			final Class classObject) {
		final Browser browser = new Browser(newshell,
				Window.getDefaultOrientation());
		// This must come before setBrowserUrl, which reads the browser back from the shell's data
		// under this key.
		newshell.setData(DATA_BROWSER, browser);
		if (HTTPUtils.isUsingForwardProxy()) {
			browser.setProxy(HTTPUtils.getForwardProxyServerName(), HTTPUtils
					.getForwardProxyServerPort(), HTTPUtils
					.getForwardProxyUserName(), HTTPUtils
					.getForwardProxyPassword());
		}

		browser.setCreatorClassLoader(classObject.getClassLoader());

		// The flag is static, so each call overwrites it, and setBrowserUrl relies on the most
		// recent value to choose which cookies to set.
		mJavaScriptAllowClass = browser.addJavaScriptAllowedClass(
				classObject.getName());
		if (logger.isLoggable(Level.FINEST)) {
			logger
					.log(
							Level.FINEST,
							"JSServiceBridgeUtils.prepURLBrowser: addJavaScriptAllowedClass = " + 
													mJavaScriptAllowClass);
		}

		browser.addNewWindowListener(new NewWindowListener() {

			// Windows opened from this page get the same class loader and allowed class as their
			// opener.
			public void onAfterNewWindow(Widget w) {
				if (w instanceof Browser) {
					final Browser b = (Browser) w;

					b.setCreatorClassLoader(classObject.getClassLoader());
					b.addJavaScriptAllowedClass(classObject.getName());
				}
			}

			public boolean onBeforeNewWindow(String url) {
				return true;
			}

		});

		setBrowserUrl(newshell, url);

		// for XULRunner, closing is done via StatusTextListener
		if (isXulRunner(browser)) {
			browser.addStatusTextListener(new StatusTextListener() {
				public void changed(StatusTextEvent event) {
					// Under XULRunner the page asks to close by putting this marker text in the
					// status line.
					if (event.text.indexOf("closing.xulnner") != -1) {
						Browser browser = (Browser) event.getSource();
						Shell shell = browser.getShell();

						shell.close();
					}
				}
			});
		}

		// for other browsers, closing is done via CloseWindowListener
		else {
			browser.addCloseWindowListener(new CloseWindowListener() {
				public void close(WindowEvent e) {
					Browser browser = (Browser) e.getSource();
					Shell shell = browser.getShell();
					shell.close();
				}
			});
		}

		browsers.add(browser);
		// Removing disposed browsers keeps setAllBrowsersEnabled from touching them.
		browser.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent event) {
				// Remove the browser from our list
				browsers.remove(event.getSource());
			}
		});

		newshell.layout();
		return browser;
	}

	/**
	 * Assigns a url to a new browser. It adds specific cookies to it
	 * to keep track of the embedded environment properties. 
	 * <p>
	 * e.g.: 
	 * <pre>Browser.setCookie(url, "STAClientPort=1234");</pre>
	 * 
	 * @param newshell
	 * @param url
	 */
	static void setBrowserUrl(Shell newshell, String url) {
		Browser browser = (Browser) newshell.getData(DATA_BROWSER);

		// add UID to URL
		url = addUIDToURL(newshell, url);

		// if xulrunner, we will set cookie with LTPA token
		// and simply go to actual URL
		if (isXulRunner(browser)) {
			// The cookies are set before setUrl so that they go out with the first request.
			Browser.setCookie(url, HTTPUtils.getUserLtpaToken());
			
			if (!mJavaScriptAllowClass) {
				Browser.setCookie(url, "STAEmbedded=true");
				// The port cookies are sent only when the client port differs from 59449, and the
				// webapi port only when it is positive.
				if (HTTPUtils.getClientPort() != 59449) {
					int webapiPort = HTTPUtils.getWebapiPort();
					if (logger.isLoggable(Level.FINEST)) {
						logger.log(
								Level.FINEST, 
								"Using non-standard client port: " + 
											HTTPUtils.getClientPort());
						logger.log(
								Level.FINEST, 
								"Got webapi port: " + webapiPort);
					}
					
					Browser.setCookie(url, 
									"STAClientPort=" + 
										 HTTPUtils.getClientPort()); 
					if (webapiPort > 0) {
						Browser.setCookie(url, 
							"STWebapiPort=" + webapiPort);
					}
				}
			}

			browser.setUrl(url);
		}

		// otherwise, use straight redirection
		else {
			// Outside XULRunner no cookies are set; the URL, which already carries the UID, is
			// appended to the login redirect URL.
			String redirectUrl = LoginUtil.getRedirectUrl() + url;
			browser.setUrl(redirectUrl);
		}

	}

	/**
	 * Sets all loaded browsers to be enabled if passed param is true or disabled.
	 * 
	 * @param bEnable
	 */
	public static void setAllBrowsersEnabled(boolean bEnable) {
		// Iterating backwards lets remove(i) drop a failing browser without skipping the next one.
		for (int i = browsers.size() - 1; i >= 0; i--) {
			Browser br = (Browser) browsers.get(i);
			try {
				br.setEnabled(bEnable);
			} catch (Exception e) {
				// Failed enabling; drop the browser from the list
				browsers.remove(i);
			}
		}
	}

	/**
	 * 
	 * @param uid		Window uid
	 * @param strURL
	 * @param strTitle
	 * @param clsObj	Invoking class instance
	 */
	public static void LaunchShellBrowser(final String uid,
			final String strURL, final String strTitle, 
			final int width, final int height, 
			final Class clsObj) {
		// Launching the Browser has to be called through the UI thread, or
		// else an invalid thread access will be thrown
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {

				// If reusing the existing window fails for any reason, the failure is logged and a
				// new window is opened instead.
				try {
					// Don't open a new window if there is one
					if (uid != null && uid.length() > 0) {
						Shell shell = getXULRunnerWindow(uid);

						if (shell != null) {
							setBrowserUrl(shell, strURL);
							return;
						}
					}
				} catch (Exception e) {
					if (logger.isLoggable(Level.FINE)) {
						logger.log(Level.FINE, "Failed using existing shell", e);
					}
				}

				Shell openwindow = prepURLShell(strTitle, width, height);

				prepURLBrowser(openwindow, strURL, clsObj);
				// Disposing the window by any route also removes its callbacks, awareness
				// listeners and registry entry.
				openwindow.addDisposeListener(new DisposeListener() {
					public void widgetDisposed(DisposeEvent event) {
						closeXULRunnerWindow(getXULRunnerWindowID((Shell)event.getSource()));
					}

				});

				openwindow.open();
			}
		});
	}

	/**
	 * Close a XULRunner window shell by ID and remove references.
	 * 
	 * @param uid Window uid
	 */
	public static void closeXULRunnerWindow(String uid) {
		// Close the shell, if there is one
		try {
			Shell shell = getXULRunnerWindow(uid);
			// A missing or already disposed shell is skipped, and the cleanup below still runs
			// when closing throws.
			if (shell != null && !shell.isDisposed()) {
				shell.close();
			}
		} catch (Exception e) {
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "Failed closing existing shell", e);
			}
		}

		windowCallbacks.remove(uid);

		unregisterNamesForAwareness(uid);

		unregisterXULRunnerWindow(uid);
	}

	/**
	 * Unregister all names watched for awareness change by a specific window
	 * and remove their listeners.
	 * 
	 * @param windowUid
	 *            Key window uid
	 */
	public static void unregisterNamesForAwareness(String windowUid) {
		// This walks backwards so it can remove while iterating. windowUid is dereferenced, so it
		// must not be null.
		for (int i = windowListeners.size() - 1; i >= 0; i--) {
			RegisteredPersonListener rpl = (RegisteredPersonListener) windowListeners
					.get(i);
			if (windowUid.equals(rpl.mWindowUid)) {
				windowListeners.remove(i);
				if (rpl.mPersons != null) {
					for (int j = 0; j < rpl.mPersons.length; j++) {
						rpl.mPersons[j]
								.removePropertyChangeListener(rpl.mListener);
					}
				}
			}
		}
	}

	/**
	 * Checks if the browser in use is a XulRunner browser
	 * 
	 * @return true if the browser implementation is XULRunner or DOMBrowser
	 */
	private static boolean isXulRunner(Browser browser) {
		// Get the browser class name, returned is the impl class name
		String browserClassName = Browser.getRealBrowserClass().getName();

		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "Browser in use: " + browserClassName);
		}

		// This depends only on the implementation class reported by Browser.getRealBrowserClass,
		// matched exactly against two class names.
		if (browserClassName.compareTo("com.ibm.swt.xulrunner.browser.SWTXULRunnerBrowser") != 0
				&& browserClassName
						.compareTo("com.ibm.rcp.dombrowser.browser.DOMBrowser") != 0) {
			return false;
		}

		return true;
	}
}
