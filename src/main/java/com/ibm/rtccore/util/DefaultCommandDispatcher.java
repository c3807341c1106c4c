/*
 * Runs posted commands one at a time, in posting order, on one worker thread that the constructor
 * starts. postCommand appends to a shared list and wakes the worker; processCommands takes from
 * the head under this object's lock but runs each command outside it. pause stops the taking of
 * commands. stop ends the loop once the list is empty, or clears the list first when finishQueue
 * is false.
 */
package com.ibm.rtccore.util;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultCommandDispatcher implements CommandDispatcher {

	private static final Logger logger = Logger.getLogger(DefaultCommandDispatcher.class.getName());

	/**
	 * Set by start and cleared by stop; postCommand refuses commands while it is false, and the
	 * loop ends once it is false and the list is empty.
	 */
	private boolean running = false;
	private boolean pauseThread = false;
	private Thread commandThread = null;
	private String name = null;
	private List commandList = new LinkedList();

	private String currentCommand = null;

	public DefaultCommandDispatcher(String name) {
		super();
		this.name = name;
		start();
	}

	protected synchronized void start() {
		// A thread is only created when none is recorded; stop clears commandThread, so a later
		// start makes a new thread.
		if (commandThread == null) {
			logger.info("Starting command dispatcher " + name);
			running = true;
			commandThread = new Thread(new ThreadHandler(), name);
			commandThread.start();
		}
	}

	public synchronized void pause() {
		pauseThread = true;
	}

	public synchronized void unpause() {
		pauseThread = false;
		notifyAll();
	}

	public void stop() {
		stop(true);
	}

	public synchronized void stop(boolean finishQueue) {
		logger.info("Stopping command dispatcher " + name);
		running = false;
		// A paused dispatcher is released, so that the queue can finish.
		pauseThread = false;
		commandThread = null;
		if (!finishQueue) {
			commandList.clear();
		}
		// Wakes a worker that is waiting on this object, so it rechecks running and the pause
		// flag.
		notifyAll();
	}

	public synchronized void postCommand(Command command) {
		// After stop, a command is logged and dropped rather than queued.
		if (running) {
			logger.finer(name + ": Post[" + commandList.size() + "] " + command);
			if (currentCommand != null)
				logger.finer("Currenty processing " + currentCommand);
			commandList.add(command);
			notifyAll();
		}
		else {
			logger.info("Command dispatcher " + name + " not running");
		}
	}

	public synchronized void clear() {
		commandList.clear();
	}

	protected void processCommand(Command command) {
		// currentCommand only feeds the log line in postCommand.
		currentCommand = command.toString();
		logger.finer("Process " + currentCommand);
		command.process();
		currentCommand = null;
	}

	protected void processCommands() {
		Command command = null;
		// The loop goes on while items remain even after stop, which is how stop(true) drains the
		// list.
		while (running || commandList.size() > 0) {

			synchronized (this) {
				// While paused, each wake-up just loops back here; unpause or stop clears the
				// flag.
				if (pauseThread) {
					try {
						wait();
					}
					catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				else if (commandList.size() == 0) {
					// When not running and the list is empty nothing happens, and the while
					// condition then ends the loop.
					if (running) {
						try {
							wait();
						}
						catch (InterruptedException ie) {
							logger.log(Level.SEVERE, "processCommands interrupted while waiting for new command", ie);
						}
					}
				}
				else {
					command = (Command) commandList.remove(0);
				}
			}
			// The command runs outside the lock, so postCommand, pause and stop can be called
			// during a long command.
			if (command != null) {
				try {
					processCommand(command);
				}
				catch (Throwable t) {
					logger.log(Level.SEVERE, "Process Command " + command, t);
				}
				command = null;
			}
		}
	}

	class ThreadHandler implements Runnable {
		public void run() {
			processCommands();

			logger.info("Command dispatcher thread for " + Thread.currentThread().getName() + " finishing");
			logger.info("running == " + running);

			// If running is true when the loop returns, the worker clears commandThread so that
			// start makes a new thread.
			if (running) {
				logger.info("Restarting command thread for " + name);
				commandThread = null;
				start();
			}
		}

	}
}
