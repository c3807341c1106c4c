package com.ibm.rtccore.util;

/**
 * Hands out the dispatchers of a pool.
 */
public interface CommandDispatcherManager {
	public void stop();

	/**
	 * Successive calls may return different dispatchers, and order holds only within one
	 * dispatcher.
	 */
	public CommandDispatcher getCommandDispatcher();

	public void retainDispatcher(CommandDispatcher commandDispatcher);

	public void releaseDispatcher(CommandDispatcher commandDispatcher);
}
