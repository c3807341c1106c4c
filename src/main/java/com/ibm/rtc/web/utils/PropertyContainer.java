package com.ibm.rtc.web.utils;

/**
 * A status or status text value handed to an awareness callback's handleEvent.
 */
public class PropertyContainer {
	/**
	 * Public mutable fields. The constructor stores its arguments as given, nulls included.
	 */
	public String communityId;
	public String propName;
	public String oldValue;
	public String newValue;
	public String name;

	public PropertyContainer(String communityId, String propName, String oldValue, String newValue, String name) {
		this.communityId = communityId;
		this.propName = propName;
		this.oldValue = oldValue;
		this.newValue = newValue;
		this.name = name;
	}
}
