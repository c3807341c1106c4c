/*
 * Holds one container operation decoded from a server update: the container name and type, the
 * operation name, the key, a string value and a timestamp. The is* checks compare the stored
 * operation name and container type, ignoring case, with the add/change/remove and
 * list/map/channel constants. getValueAsJson parses the stored value as JSON.
 */
package com.ibm.rtccore;

import com.ibm.json.java.JSONObject;

import java.io.IOException;

public class OperationMemento {
	public final static String ADD_OPERATION = "add";
	public final static String CHANGE_OPERATION = "change";
	public final static String REMOVE_OPERATION = "remove";
	public final static String LIST_TYPE = "list";
	public final static String MAP_TYPE = "map";
	public final static String CHANNEL_TYPE = "channel";
	/**
	 * An <code>OperationMemento</code> maintains the state of an operation 
	 * that took place on a container. If the operation was a change
	 * on a list or map container maintain the value that was changed.
	 */
	
	/**
	 * Indicates the name of the container on which this operation occurred.
	 */
	private String containerName = null;
	private String containerType = null;
	private String operationName = null;
	/**
	 * Both constructors overwrite this default, possibly with null.
	 */
	private String key = "";
	private String value = null;
	
	/**
	 * Stays 0 when the five-argument constructor is used. JsonUpdateEncoder passes -1 when an
	 * operation has no time.
	 */
	private long timeOfOperation;
	
	public OperationMemento(final String containerName, final String containerType, 
			final String operationName, final String key, final String value) {
		this.containerName = containerName;
		this.containerType = containerType;
		this.operationName = operationName;
		this.key = key;
		this.value = value;
	}
	
	public OperationMemento(final String containerName, final String containerType, 
			final String operationName, final String key, final String value, 
			final long timeOfOperation) {
		this.containerName = containerName;
		this.containerType = containerType;
		this.operationName = operationName;
		this.key = key;
		this.value = value;
		this.timeOfOperation = timeOfOperation;
	}
	
	public String getContainerName() {
		return containerName;
	}


	public String getContainerType() {
		return containerType;
	}

	public String getKey() {
		return key;
	}

	public String getOperationName() {
		return operationName;
	}
	
	public long getTimeStamp() {
		return timeOfOperation;
	}
	
	
	/**
	 * Needs a non-null operationName, or it throws a NullPointerException. The container-type
	 * checks below need a non-null containerType in the same way.
	 */
	public boolean isChange() {
		return operationName.equalsIgnoreCase(CHANGE_OPERATION);
	}

	public boolean isAdd() {
		return operationName.equalsIgnoreCase(ADD_OPERATION);
	}
	
	public boolean isRemove() {
		return operationName.equalsIgnoreCase(REMOVE_OPERATION);
	}
	
	public boolean isList() {
		return containerType.equalsIgnoreCase(LIST_TYPE);
	}

	public boolean isMap() {
		return containerType.equalsIgnoreCase(MAP_TYPE);
	}
	
	public boolean isChannel() {
		return containerType.equalsIgnoreCase(CHANNEL_TYPE);
	}

	public String getValue() {
		return value;
	}
	
	/**
	 * Returns null and prints the stack trace when parsing fails with an IOException.
	 */
	public JSONObject getValueAsJson() {
		JSONObject json = null;
		try {
			json = JSONObject.parse(getValue());
		} catch (final IOException exception) {
			exception.printStackTrace();
		}
		return json;
	}
}
