/*
 * Carries one batch of operations for a single space, with a timestamp and a refresh flag. Each
 * operation is kept in two views: the arrival-order list that getOperations returns and a list per
 * container. addOperation and removeListOperation change both views together so they agree. The
 * query methods search the per-container view, and the controller uses them to reconcile a refresh
 * against local state.
 */
package com.ibm.rtccore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DefaultUpdate implements Update {

	private static List supportedOperationsList = null;

	private List operationList = new ArrayList();
	/**
	 * Lookups through getOperationsForContainer register an empty list for an unknown container,
	 * so queries on absent containers add names to getContainerNameList and empty headings to
	 * toString.
	 */
	private Map operationListByContainerName = new LinkedHashMap();
	/**
	 * Defaults to construction time; setTimestamp overrides it.
	 */
	private long timestamp = System.currentTimeMillis();
	private boolean refresh = false;
	private String spaceName = null;

	public DefaultUpdate(String spaceName) {
		this.spaceName = spaceName;
	}

	public String getSpaceName() {
		return spaceName;
	}

	public List getOperations() {
		return operationList;
	}

	public List getContainerNameList() {
		// A new list, so callers may change it without touching this update.
		return new ArrayList(operationListByContainerName.keySet());
	}

	public List getOperationsForContainer(String containerName) {
		List operationList = (List) operationListByContainerName
				.get(containerName);

		if (operationList == null) {
			operationList = new ArrayList();
			operationListByContainerName.put(containerName, operationList);
		}

		return operationList;
	}

	public String getValue(String container, String key) {
		Iterator iterator = getOperationsForContainer(container).iterator();
		String value = null;

		while (iterator.hasNext()) {
			OperationMemento operation = (OperationMemento) iterator.next();

			// The first matching key wins; the result is null when none matches.
			if (operation.getKey().equals(key)) {
				value = operation.getValue();
				break;
			}
		}

		return value;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public boolean isRefresh() {
		return refresh;
	}

	public void setRefresh(boolean refresh) {
		this.refresh = refresh;
	}

	public boolean containsMapUpdate(String container, String key) {
		Iterator iterator = getOperationsForContainer(container).iterator();

		boolean contains = false;

		while (iterator.hasNext()) {
			OperationMemento operation = (OperationMemento) iterator.next();

			// Any kind of operation with that key counts, removes included.
			if (operation.getKey().equals(key)) {
				contains = true;
			}

		}

		return contains;
	}

	public boolean containsListUpdate(String container, String value) {
		Iterator iterator = getOperationsForContainer(container).iterator();

		boolean contains = false;

		while (iterator.hasNext()) {
			OperationMemento operation = (OperationMemento) iterator.next();
			// Matches any operation with this value, whether add or remove.
			if (operation.getValue().equals(value)) {
				contains = true;
			}
		}

		return contains;
	}

	public void removeListOperation(String container, String value) {
		Iterator iterator = getOperationsForContainer(container).iterator();
		while (iterator.hasNext()) {
			OperationMemento operation = (OperationMemento) iterator.next();
			// Only an add is withdrawn; a remove of that value is kept.
			if (operation.isAdd() && operation.getValue().equals(value)) {
				// Both views drop it, so applyUpdate, which iterates getOperations, skips it too.
				getOperationsForContainer(container).remove(operation);
				operationList.remove(operation);
				break;
			}
		}
	}

	protected void addOperation(OperationMemento operation) {
		operationList.add(operation);
		getOperationsForContainer(operation.getContainerName()).add(operation);
	}

	protected List getSupportedOperationList() {
		// Built once on the first call and shared by all instances.
		if (supportedOperationsList == null) {
			supportedOperationsList = new ArrayList();
			supportedOperationsList
					.add(OperationMemento.CHANGE_OPERATION);
			supportedOperationsList.add(OperationMemento.ADD_OPERATION);
			supportedOperationsList.add(OperationMemento.REMOVE_OPERATION);
		}
		return supportedOperationsList;
	}

	@Override
	public String toString() {
		StringBuffer stringBuffer = new StringBuffer();
		Iterator containerIterator = operationListByContainerName.keySet()
				.iterator();

		while (containerIterator.hasNext()) {
			String containerName = (String) containerIterator.next();

			stringBuffer.append(containerName + "\n");

			Iterator operationIterator = getOperationsForContainer(containerName)
					.iterator();

			while (operationIterator.hasNext()) {
				OperationMemento operation = (OperationMemento) operationIterator
						.next();

				stringBuffer.append("\t" + operation.getOperationName() + "\t");

				// List operations have an empty key, so they print as the operation name and
				// bracketed value only; map operations print the key, then the value.
				if (!operation.getKey().equals(""))
					stringBuffer.append("[" + operation.getKey() + "]:");

				stringBuffer.append("[" + operation.getValue() + "]\n");
			}
		}

		return stringBuffer.toString();
	}

}
