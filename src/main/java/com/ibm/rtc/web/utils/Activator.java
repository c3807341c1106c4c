package com.ibm.rtc.web.utils;

import org.eclipse.core.runtime.Preferences;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's start. The host starts it once, before the licence check runs. The preferences are
 * held in memory here, because Plugin.getPluginPreferences() needs an installed bundle.
 */
public class Activator implements BundleActivator {

	private static Activator plugin;

	private final Preferences preferences = new Preferences();

	public void start(BundleContext context) throws Exception {
		// Each start replaces the shared instance, so getDefault returns the last one started. The
		// context is not used and may be null.
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
	}

	/**
	 * @return the started plug-in, or null before start
	 */
	public static Activator getDefault() {
		return plugin;
	}

	public Preferences getPluginPreferences() {
		return preferences;
	}
}
