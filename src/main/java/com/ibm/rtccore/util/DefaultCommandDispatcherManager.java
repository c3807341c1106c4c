/*
 * Creates a fixed number of dispatchers at construction, named by the manager's name plus the
 * index, and hands them out in turn. With a count of 3, successive getCommandDispatcher calls
 * return indexes 0, 1, 2, 0. stop stops each dispatcher, letting its list finish, and then empties
 * the list.
 */
package com.ibm.rtccore.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DefaultCommandDispatcherManager implements CommandDispatcherManager {
	private String name = null;
	private int dispatcherCount = 1;
	/**
	 * Starts at -1 so that the first call advances it to 0.
	 */
	private int nextDispatcherIndex = -1;
	private List dispatcherList = null;

	public DefaultCommandDispatcherManager(int dispatcherCount, String name) {
		super();
		this.dispatcherCount = dispatcherCount;
		this.name = name;
		start();
	}

	protected synchronized void start() {
		CommandDispatcher commandDispatcher = null;
		for (int index = 0; index < dispatcherCount; index++) {
			commandDispatcher = createCommandDispatcher(name + " " + index);
			getDispatcherList().add(commandDispatcher);
		}
	}

	public synchronized void stop() {
		for (Iterator iter = getDispatcherList().iterator(); iter.hasNext();) {
			CommandDispatcher commandDispatcher = (CommandDispatcher) iter.next();
			commandDispatcher.stop();
		}
		getDispatcherList().clear();
	}

	/**
	 * Subclasses can override this to supply another dispatcher type; start calls it once for each
	 * index.
	 */
	protected CommandDispatcher createCommandDispatcher(String name) {
		return new DefaultCommandDispatcher(name);
	}

	public synchronized CommandDispatcher getCommandDispatcher() {
		return (CommandDispatcher) getDispatcherList().get(getNextDispatcherIndex());
	}

	/**
	 * Not synchronized itself; it is called from getCommandDispatcher, which holds the lock while
	 * the index changes.
	 */
	protected int getNextDispatcherIndex() {
		nextDispatcherIndex++;
		// Wraps to 0 on reaching the list size, giving the round-robin order.
		if (nextDispatcherIndex == getDispatcherList().size()) {
			nextDispatcherIndex = 0;
		}
		return nextDispatcherIndex;
	}

	protected synchronized List getDispatcherList() {
		if (dispatcherList == null) {
			dispatcherList = new ArrayList();
		}
		return dispatcherList;
	}

	public synchronized void retainDispatcher(CommandDispatcher commandDispatcher) {
	}

	public synchronized void releaseDispatcher(CommandDispatcher commandDispatcher) {
	}

}
