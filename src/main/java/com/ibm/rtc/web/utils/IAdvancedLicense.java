/*
 * Declares a single callback for being told a license check completed.
 */
package com.ibm.rtc.web.utils;

public interface IAdvancedLicense {
	public void licenseCheckComplete();

}
