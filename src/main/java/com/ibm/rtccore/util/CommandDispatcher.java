package com.ibm.rtccore.util;

/**
 * Commands posted to one dispatcher are processed one at a time, in posting order.
 */
public interface CommandDispatcher {
	public void stop();

	public void stop(boolean finishQueue);

	public void pause();

	public void unpause();

	public void postCommand(Command command);

	/**
	 * Drops the commands still queued; the dispatcher keeps running.
	 */
	public void clear();

}
