/*
 * Stand-in for the IM client's embedded browser (the host program that loads this plug-in; not
 * rebuilt): an SWT Composite that keeps the URL it was sent to and the cookies set for each URL,
 * and loads no page: it shows the URL as text. Its engine is not one of the XULRunner ones.
 * closeWindow is the page closing its window.
 */
package com.ibm.collaboration.realtime.browser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class Browser extends Composite {

	private static final Map<String, List<String>> cookies = new HashMap<String, List<String>>();

	private final List<NewWindowListener> newWindowListeners = new ArrayList<NewWindowListener>();
	private final List<StatusTextListener> statusTextListeners = new ArrayList<StatusTextListener>();
	private final List<CloseWindowListener> closeWindowListeners = new ArrayList<CloseWindowListener>();
	private final List<String> javaScriptAllowedClasses = new ArrayList<String>();
	private ClassLoader creatorClassLoader;
	private String proxy;
	private String url;

	private final Label page;

	public Browser(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		page = new Label(this, SWT.WRAP);
	}

	/** The class of the browser engine in use. */
	public static Class getRealBrowserClass() {
		return Browser.class;
	}

	public static synchronized void setCookie(String url, String cookie) {
		cookies.computeIfAbsent(url, key -> new ArrayList<String>()).add(cookie);
	}

	/** The cookies set for this URL, oldest first. */
	public static synchronized List<String> getCookies(String url) {
		return new ArrayList<String>(cookies.getOrDefault(url, new ArrayList<String>()));
	}

	public boolean setUrl(String url) {
		checkWidget();
		this.url = url;
		page.setText(url);
		return true;
	}

	public String getUrl() {
		checkWidget();
		return url;
	}

	public void setProxy(String host, int port, String userName, String password) {
		checkWidget();
		proxy = host + ":" + port;
	}

	public void setCreatorClassLoader(ClassLoader classLoader) {
		checkWidget();
		creatorClassLoader = classLoader;
	}

	/** Lets the page's script call the class; true when it may. */
	public boolean addJavaScriptAllowedClass(String className) {
		checkWidget();
		javaScriptAllowedClasses.add(className);
		return true;
	}

	public void addNewWindowListener(NewWindowListener listener) {
		checkWidget();
		newWindowListeners.add(listener);
	}

	public void addStatusTextListener(StatusTextListener listener) {
		checkWidget();
		statusTextListeners.add(listener);
	}

	public void addCloseWindowListener(CloseWindowListener listener) {
		checkWidget();
		closeWindowListeners.add(listener);
	}

	/** The page closes its window: the close-window listeners are told. */
	public void closeWindow() {
		checkWidget();
		WindowEvent event = new WindowEvent(this);
		for (CloseWindowListener listener : new ArrayList<CloseWindowListener>(closeWindowListeners)) {
			listener.close(event);
		}
	}
}
