/*
 * Holds one space's local state: named lists and named maps whose entries keep each value with its
 * timestamp. applyOperation changes that state one operation at a time, and the addListOperations
 * and addMapOperations pairs turn it back into snapshot operations on a DefaultUpdate. The
 * refreshNeeded flag starts true; the controller reads and clears it to decide when an incoming
 * update must count as a full refresh.
 */
package com.ibm.rtccore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContainerManager {
	private String spaceName = null;
	/**
	 * Insertion order is kept, so snapshots list containers in the order they were first used.
	 */
	private Map listsByName = new LinkedHashMap();
	private Map mapsByName = new LinkedHashMap();
	private boolean refreshNeeded = true;

	public ContainerManager(String spaceName) {
		this.spaceName = spaceName;
	}

	public String getSpaceName() {
		return spaceName;
	}

	protected void applyUpdate(Update update) {
		Iterator iterator = update.getOperations().iterator();

		while (iterator.hasNext())
			applyOperation((OperationMemento) iterator.next());
	}

	protected void applyOperation(OperationMemento operation) {

		// Only change and remove act on maps, and only add and remove act on lists; any other
		// pairing is ignored.
		if (operation.isMap()) {
			Map map = getMapForName(operation.getContainerName());

			if (operation.isChange()) {
				TimeStampMemento operationMemento = new TimeStampMemento(
						operation.getValue(), operation.getTimeStamp());
				// A change replaces both the value and the timestamp of an existing key.
				map.put(operation.getKey(), operationMemento);
			} else if (operation.isRemove())
				map.remove(operation.getKey());
		} else if (operation.isList()) {
			List list = getListForName(operation.getContainerName());

			if (operation.isAdd()) {
				TimeStampMemento operationMemento = new TimeStampMemento(
						operation.getValue(), operation.getTimeStamp());
				// Lists keep duplicates: adding x twice stores two entries, and one remove of x
				// deletes both.
				list.add(operationMemento);
			} else if (operation.isRemove()) {
				removeEntryFromList(list, operation.getValue());
			}
		}
	}

	// Removes every list entry whose value equals the given entry.
	protected void removeEntryFromList(List list, String entry) {
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			TimeStampMemento memento = (TimeStampMemento) iter.next();
			if (entry.equals(memento.getOperationValue()))
				iter.remove();
		}
	}

	protected List getListForName(String name) {
		List list = (List) listsByName.get(name);

		// A lookup creates an empty container on first use; an empty container adds no operations
		// to a snapshot.
		if (list == null) {
			list = new ArrayList();
			listsByName.put(name, list);
		}

		return list;
	}

	protected Map getMapForName(String name) {
		Map map = (Map) mapsByName.get(name);

		if (map == null) {
			map = new LinkedHashMap();
			mapsByName.put(name, map);
		}

		return map;
	}

	protected void addListOperations(DefaultUpdate update) {
		Iterator iterator = listsByName.keySet().iterator();

		while (iterator.hasNext()) {
			String name = (String) iterator.next();

			addListOperations(name, (List) listsByName.get(name), update);
		}
	}

	protected void addListOperations(String name, List list,
			DefaultUpdate update) {
		Iterator iterator = list.iterator();

		while (iterator.hasNext()) {
			TimeStampMemento listOperation = (TimeStampMemento) iterator.next();

			// List entries have no key, so snapshots use an empty string, which
			// DefaultUpdate.toString leaves out.
			update.addOperation(new OperationMemento(name,
					OperationMemento.LIST_TYPE, OperationMemento.ADD_OPERATION,
					"", listOperation.getOperationValue(), listOperation
							.getOperationTimeStamp()));

		}
	}

	protected void addMapOperations(DefaultUpdate update) {
		Iterator iterator = mapsByName.keySet().iterator();

		while (iterator.hasNext()) {
			String name = (String) iterator.next();

			addMapOperations(name, (Map) mapsByName.get(name), update);
		}
	}

	protected void addMapOperations(String name, Map map, DefaultUpdate update) {
		Iterator iterator = map.keySet().iterator();

		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			TimeStampMemento operationMemento = (TimeStampMemento) map.get(key);
			// Every map entry becomes a change carrying its stored value and timestamp, in key
			// insertion order.
			update.addOperation(new OperationMemento(name,
					OperationMemento.MAP_TYPE,
					OperationMemento.CHANGE_OPERATION, key, operationMemento
							.getOperationValue(), operationMemento
							.getOperationTimeStamp()));
		}
	}

	protected boolean isRefreshNeeded() {
		return refreshNeeded;
	}

	protected void setRefreshNeeded(boolean refreshNeeded) {
		this.refreshNeeded = refreshNeeded;
	}
}
