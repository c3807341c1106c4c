/*
 * Checks DefaultCommandDispatcher: posted commands run in posting order on a thread named after
 * the dispatcher. pause holds queued commands and unpause releases them. clear drops them,
 * stop(true) runs the queue out, stop(false) drops it, and a command posted after stop does not
 * run. Also checks DefaultCommandDispatcherManager's round-robin hand-out and ThreadSwitcher's
 * proxy. Every check records "name@thread" in ran, so both the order and the thread are compared.
 */
package com.ibm.rtccore.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Commands posted to a dispatcher run one at a time, in order, on its own thread.
 */
public class CommandDispatchingTest {

	/**
	 * Written from dispatcher threads and read from the test thread, hence a CopyOnWriteArrayList.
	 */
	private final List<String> ran = new CopyOnWriteArrayList<String>();

	/**
	 * The latch lets a test wait for the command to run instead of guessing with a sleep.
	 */
	private Command record(final String name, final CountDownLatch done) {
		return new AbstractCommand(name) {
			public void process() {
				ran.add(getName() + "@" + Thread.currentThread().getName());
				done.countDown();
			}
		};
	}

	@Test
	public void dispatcherRunsPostedCommandsInOrderAndHoldsThemWhilePaused() throws Exception {
		DefaultCommandDispatcher dispatcher = new DefaultCommandDispatcher("worker");
		CountDownLatch first = new CountDownLatch(1);
		dispatcher.postCommand(record("a", first));
		assertTrue(first.await(5, TimeUnit.SECONDS));

		dispatcher.pause();
		Thread.sleep(100); // lets the thread go back to waiting
		CountDownLatch rest = new CountDownLatch(2);
		dispatcher.postCommand(record("b", rest));
		dispatcher.postCommand(record("c", rest));
		// After 200 ms only "a" has run: b and c stay queued while the dispatcher is paused.
		Thread.sleep(200);
		assertEquals(1, ran.size());

		dispatcher.unpause();
		assertTrue(rest.await(5, TimeUnit.SECONDS));
		assertEquals(List.of("a@worker", "b@worker", "c@worker"), ran);

		dispatcher.stop();
		CountDownLatch afterStop = new CountDownLatch(1);
		dispatcher.postCommand(record("d", afterStop));
		// After stop, d has not run within 200 ms.
		assertEquals(false, afterStop.await(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void stopFinishesTheQueueUnlessToldNotTo() throws Exception {
		DefaultCommandDispatcher finishing = new DefaultCommandDispatcher("finishing");
		finishing.pause();
		CountDownLatch finished = new CountDownLatch(2);
		finishing.postCommand(record("x", finished));
		finishing.postCommand(record("y", finished));
		finishing.stop(true); // also while paused
		assertTrue(finished.await(5, TimeUnit.SECONDS));

		DefaultCommandDispatcher dropping = new DefaultCommandDispatcher("dropping");
		dropping.pause();
		CountDownLatch dropped = new CountDownLatch(1);
		dropping.postCommand(record("z", dropped));
		// Even though the dispatcher is unpaused after stop(false), z never runs.
		dropping.stop(false);
		dropping.unpause();
		assertEquals(false, dropped.await(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void clearDropsQueuedCommandsAndKeepsTheDispatcherRunning() throws Exception {
		DefaultCommandDispatcher dispatcher = new DefaultCommandDispatcher("clearing");
		dispatcher.pause();
		CountDownLatch cleared = new CountDownLatch(1);
		dispatcher.postCommand(record("old", cleared));
		// clear while paused drops "old", so its latch never counts down and ran ends up holding
		// only "new".
		dispatcher.clear();
		dispatcher.unpause();
		CountDownLatch later = new CountDownLatch(1);
		dispatcher.postCommand(record("new", later));
		assertTrue(later.await(5, TimeUnit.SECONDS));
		assertEquals(List.of("new@clearing"), ran);
		dispatcher.stop();
	}

	@Test
	public void managerHandsOutItsDispatchersRoundRobin() {
		// Three dispatchers: the fourth request hands out the first one again. After stop, a
		// request throws IndexOutOfBoundsException, which the test expects.
		DefaultCommandDispatcherManager manager = new DefaultCommandDispatcherManager(3, "io");
		CommandDispatcher first = manager.getCommandDispatcher();
		CommandDispatcher second = manager.getCommandDispatcher();
		CommandDispatcher third = manager.getCommandDispatcher();
		assertNotSame(first, second);
		assertNotSame(second, third);
		assertNotSame(first, third);
		assertSame(first, manager.getCommandDispatcher());
		manager.stop();
		try {
			manager.getCommandDispatcher();
			throw new AssertionError("a stopped manager has no dispatchers");
		} catch (IndexOutOfBoundsException expected) {
		}
	}

	public interface Greeter {
		void greet(String name);
	}

	@Test
	public void threadSwitcherRunsCallsOnTheDispatcherThread() throws Exception {
		final CountDownLatch done = new CountDownLatch(2);
		Greeter target = new Greeter() {
			public void greet(String name) {
				ran.add(name + "@" + Thread.currentThread().getName());
				done.countDown();
			}
		};
		DefaultCommandDispatcher dispatcher = new DefaultCommandDispatcher("switched");
		// Calls through the proxy run on the "switched" thread in call order, as ran shows.
		Greeter proxy = (Greeter) new ThreadSwitcher(target, new Class[] { Greeter.class }, dispatcher).getProxy();
		proxy.greet("one");
		proxy.greet("two");
		// the proxy can be kept in a set, as listeners are
		Set<Greeter> greeters = new HashSet<Greeter>();
		greeters.add(proxy);
		assertTrue(greeters.contains(proxy));
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals(List.of("one@switched", "two@switched"), ran);
		dispatcher.stop();
	}
}
