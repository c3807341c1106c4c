package com.ibm.rtccore;

import static com.ibm.rtccore.Client.ops;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.rtccore.Client.Updates;
import com.ibm.rtccore.connection.HttpClientManager;
import com.ibm.rtccore.notificationcenter.NotificationCenter;
import com.ibm.rtccore.util.DefaultCommandDispatcher;

import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The update path without a server: a JSON update string, as the poll's response handler passes
 * it on, is decoded, applied to the space's state and delivered to the space's UpdateAdapters.
 */
public class UpdatePathTest {

	/**
	 * The nanoTime suffix gives each test instance a notification center name of its own.
	 */
	private final NotificationCenter center = NotificationCenter.getNotificationCenter("UpdatePathTest" + System.nanoTime());
	private final DefaultCommandDispatcher dispatcher = new DefaultCommandDispatcher("UpdatePathTest");
	private final HttpRtcController controller = new HttpRtcController(1,
			new HttpClientManager(dispatcher, dispatcher, center), center, dispatcher);

	@After
	public void stop() {
		// Ends the dispatcher's thread; once stopped, commands posted to it no longer run.
		dispatcher.stop();
	}

	private static String op(String space, String container, String type, String op, String key, String value) {
		// Every operation built here carries a quoted value and the fixed time 7, so a removal
		// without a value has to be written out by hand.
		return "{\"sid\":\"" + space + "\",\"cn\":\"" + container + "\",\"type\":\"" + type + "\",\"op\":\"" + op
				+ "\",\"key\":\"" + key + "\",\"value\":\"" + value + "\",\"time\":7}";
	}

	private static String update(String... ops) {
		return "{\"update\":[" + String.join(",", ops) + "]}";
	}

	@Test
	public void firstUpdateArrivesAsRefreshThenChangesAndRefreshDeliversTheHeldState() throws Exception {
		Updates updates = new Updates("lab", controller);
		// The operation for space "other" must not reach the Updates of "lab".
		controller.processUpdate(update(op("lab", "colors", "list", "add", "", "red"),
				op("lab", "sizes", "map", "change", "hat", "L"), op("other", "colors", "list", "add", "", "blue")));
		// a removal may come without a value
		controller.processUpdate(update(op("lab", "colors", "list", "add", "", "green"),
				"{\"sid\":\"lab\",\"cn\":\"sizes\",\"type\":\"map\",\"op\":\"remove\",\"key\":\"hat\",\"time\":8}"));

		// Both processUpdate calls are queued for the same Updates: the first comes out as a
		// refresh, the second as plain changes.
		Update first = updates.next();
		assertTrue(first.isRefresh());
		assertEquals("L", first.getValue("sizes", "hat"));
		Update second = updates.next();
		assertFalse(second.isRefresh());
		assertEquals(List.of("add =green"), ops(second, "colors"));

		// An Updates made after the changes gets the held state only through refresh.
		Updates late = new Updates("lab", controller);
		controller.refresh("lab");
		Update held = late.next();
		assertTrue(held.isRefresh());
		assertEquals(List.of("add =red", "add =green"), ops(held, "colors"));
		// The change of "hat" followed by its removal leaves nothing held for "sizes".
		assertEquals(List.of(), ops(held, "sizes"));
		assertTrue(updates.queue.isEmpty()); // a refresh after the first is not passed on

		// a later refresh is reconciled: what is held already is not added again, what it lacks is
		// removed, and the update applied is the one delivered
		DefaultUpdate again = new DefaultUpdate("lab");
		again.setRefresh(true);
		again.addOperation(new OperationMemento("colors", "list", "add", "", "red"));
		controller.applyUpdate(again);
		// Held are red and green and the refresh holds only red: red is not added again and green
		// is removed.
		assertEquals(List.of("remove =green"), ops(again, "colors"));
		// Only "colors" is touched, so its operations are all the update's operations.
		assertEquals(again.getOperationsForContainer("colors"), again.getOperations());
		Updates latest = new Updates("lab", controller);
		controller.refresh("lab");
		assertEquals(List.of("add =red"), ops(latest.next(), "colors"));
	}
}
