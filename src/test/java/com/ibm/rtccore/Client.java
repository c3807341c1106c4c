/*
 * Builds one user's client stack: an HttpClientManager, an HttpRtcController and three
 * DefaultCommandDispatchers, all sharing one NotificationCenter. A listener for each name in NAMES
 * appends to a list of events. await and count read that list under the Client's monitor, and
 * await keeps a read position per name. The manager subclass counts the poll GETs it sends and
 * records the relogin delay before handing on to super. list and map read back the containers the
 * controller holds. The nested Updates and Results classes queue what a space adapter or a request
 * handler is given, and their next methods wait up to WAIT for an entry. stop ends the manager and
 * the dispatchers.
 */
package com.ibm.rtccore;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.ibm.rtccore.connection.HttpClientManager;
import com.ibm.rtccore.connection.ResponseHandler;
import com.ibm.rtccore.notificationcenter.NotificationCenter;
import com.ibm.rtccore.util.DefaultCommandDispatcher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * One user's stack, built as HTTPUtils.createRtcStack builds it, with the notifications it
 * received. The manager only counts the update polls it sends.
 */
public class Client {
	/**
	 * The default timeout of await and of the next methods of Updates and Results.
	 */
	public static final long WAIT = 5000;
	/**
	 * Only these names get a listener; await on any other name finds nothing and fails after its
	 * timeout.
	 */
	static final String[] NAMES = { "LoginSuccess", "LoginError", "LoginFailed", "Joined", "Leave",
			"JoinError", "SessionPasswordInvalid", "SessionAccessUnauthorized", "SessionAccessForbidden",
			"TryingReconnection", "UpdateError", "ReconnectSuccessful" };

	/**
	 * The System.nanoTime suffix gives each Client a center name of its own.
	 */
	public final NotificationCenter center = NotificationCenter.getNotificationCenter("Client" + System.nanoTime());
	final DefaultCommandDispatcher requests = new DefaultCommandDispatcher("Request Dispatcher");
	final DefaultCommandDispatcher updates = new DefaultCommandDispatcher("Update Dispatcher");
	final DefaultCommandDispatcher controllerDispatcher = new DefaultCommandDispatcher("Controller Dispatcher");
	/** Update polls in flight, and sent in all. */
	public final AtomicInteger polling = new AtomicInteger();
	public final AtomicInteger polls = new AtomicInteger();
	/** The relogin delay set from the token's time to live, -1 before. */
	public volatile long reloginDelay = -1;

	public final HttpClientManager manager = new HttpClientManager(requests, updates, center) {
		public int execMethod(HttpMethod method, ResponseHandler handler) {
			// A poll is a GET whose path ends in /rtc/RTCServlet; posts and requests to other
			// paths are not counted.
			boolean poll = method instanceof GetMethod && method.getPath().endsWith("/rtc/RTCServlet");
			if (poll) {
				polling.incrementAndGet();
				polls.incrementAndGet();
			}
			try {
				return super.execMethod(method, handler);
			} finally {
				// Decrementing in finally brings polling back down even when execMethod throws,
				// which the polling loops in SpaceTest wait for.
				if (poll) {
					polling.decrementAndGet();
				}
			}
		}

		protected void setReloginTimer(long timeRemaining) {
			// Recorded before super runs, so the timer is still set as usual.
			reloginDelay = timeRemaining;
			super.setReloginTimer(timeRemaining);
		}
	};
	public final HttpRtcController controller;

	private final List<Object[]> events = new ArrayList<Object[]>();
	private final Map<String, Integer> seen = new LinkedHashMap<String, Integer>();

	public Client(int updateRetry, boolean postSupported) {
		controller = new HttpRtcController(updateRetry, postSupported, manager, center, controllerDispatcher);
		for (final String name : NAMES) {
			// The listener runs on the notifying thread; it locks the Client so that notifyAll
			// wakes a thread waiting in await on the same monitor.
			center.addNotificationListener(name, notification -> {
				synchronized (Client.this) {
					events.add(new Object[] { name, notification.getData() });
					Client.this.notifyAll();
				}
			});
		}
	}

	/** The data of the next notification of that name not yet awaited. */
	public synchronized Object await(String name, long timeout) throws InterruptedException {
		// Each call starts at the index just past the last event it returned for that name, so
		// notifications that came before the call still count. Example: with events [LoginSuccess,
		// Joined, Joined], the first await("Joined") returns index 1 and stores 2, the second
		// returns index 2, and a third waits.
		long end = System.currentTimeMillis() + timeout;
		while (true) {
			for (int i = seen.getOrDefault(name, 0); i < events.size(); i++) {
				if (events.get(i)[0].equals(name)) {
					seen.put(name, i + 1);
					return events.get(i)[1];
				}
			}
			long left = end - System.currentTimeMillis();
			// fail throws AssertionError, which ends the loop; otherwise wait releases the monitor
			// until a listener calls notifyAll or the time left runs out.
			if (left <= 0) {
				fail("no " + name + " notification");
			}
			wait(left);
		}
	}

	public Object await(String name) throws InterruptedException {
		return await(name, WAIT);
	}

	/**
	 * Counts every recorded event of the name, whether or not await has already returned it.
	 */
	public synchronized int count(String name) {
		int count = 0;
		for (Object[] event : events) {
			count += event[0].equals(name) ? 1 : 0;
		}
		return count;
	}

	public void stop() {
		manager.stop();
		requests.stop(false);
		updates.stop(false);
		controllerDispatcher.stop(false);
	}

	/** The values of the space's list as this client holds them. */
	public List<String> list(String space, String name) {
		List<String> values = new ArrayList<String>();
		for (Object entry : controller.getContainerManagerForSpace(space).getListForName(name)) {
			// Each entry must be a TimeStampMemento or the cast throws; the values keep the
			// container list's order.
			values.add(((TimeStampMemento) entry).getOperationValue());
		}
		return values;
	}

	public Map<String, String> map(String space, String name) {
		// LinkedHashMap keeps the order in which the container map's entries were iterated.
		Map<String, String> values = new LinkedHashMap<String, String>();
		Map<?, ?> map = controller.getContainerManagerForSpace(space).getMapForName(name);
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			values.put((String) entry.getKey(), ((TimeStampMemento) entry.getValue()).getOperationValue());
		}
		return values;
	}

	/** A token of a form login sent straight to the server. */
	public static String token(String base, String user, String password) throws Exception {
		// Needs a Set-Cookie header that starts with LtpaToken=; for "LtpaToken=abc; Path=/" the
		// value is "abc".
		PostMethod login = new PostMethod(base + "/auth/j_security_check");
		login.addParameter("j_username", user);
		login.addParameter("j_password", password);
		new HttpClient().executeMethod(login);
		String cookie = login.getResponseHeader("Set-Cookie").getValue();
		return cookie.substring("LtpaToken=".length(), cookie.indexOf(';'));
	}

	/** The operations of an update on one container, as "op key=value". */
	public static List<String> ops(Update update, String container) {
		List<String> ops = new ArrayList<String>();
		for (Object operation : update.getOperationsForContainer(container)) {
			OperationMemento memento = (OperationMemento) operation;
			// A map change of hat to L reads "change hat=L".
			ops.add(memento.getOperationName() + " " + memento.getKey() + "=" + memento.getValue());
		}
		return ops;
	}

	/** What an UpdateAdapter of a space is given. */
	public static class Updates extends UpdateAdapter {
		/**
		 * Unbounded, so update never blocks the delivering thread; next fails with "no update"
		 * after WAIT.
		 */
		final BlockingQueue<Update> queue = new LinkedBlockingQueue<Update>();

		public Updates(String space, RtcController controller) {
			super(space, controller);
		}

		public void update(Update update) {
			queue.add(update);
		}

		public Update next() throws InterruptedException {
			Update update = queue.poll(WAIT, TimeUnit.MILLISECONDS);
			assertNotNull("no update", update);
			return update;
		}
	}

	/** What a RequestHandler is told, as "ok" or "error STATUS". */
	public static class Results implements RequestHandler {
		final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();

		public void success() {
			queue.add("ok");
		}

		public void error(int statusCode, String message) {
			// Only the status code is kept, so assertions compare strings such as "error 409".
			queue.add("error " + statusCode);
		}

		public String next() throws InterruptedException {
			String result = queue.poll(WAIT, TimeUnit.MILLISECONDS);
			assertNotNull("no result", result);
			return result;
		}
	}
}
