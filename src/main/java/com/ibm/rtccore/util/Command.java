package com.ibm.rtccore.util;

/**
 * A unit of work that a <code>CommandDispatcher</code> runs on its own thread.
 */
public interface Command {
	/**
	 * An exception thrown here is logged by the dispatcher, which then takes the next command.
	 */
	public void process();
}
