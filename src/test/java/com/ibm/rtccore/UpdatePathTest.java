package com.ibm.rtccore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.rtccore.connection.HttpClientManager;
import com.ibm.rtccore.notificationcenter.NotificationCenter;
import com.ibm.rtccore.util.DefaultCommandDispatcher;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The update path without a server: a JSON update string, as the poll's response handler passes
 * it on, is decoded, applied to the space's state and delivered to the space's UpdateAdapters.
 */
public class UpdatePathTest {

	private final NotificationCenter center = NotificationCenter.getNotificationCenter("UpdatePathTest" + System.nanoTime());
	private final DefaultCommandDispatcher dispatcher = new DefaultCommandDispatcher("UpdatePathTest");
	private final HttpRtcController controller = new HttpRtcController(1,
			new HttpClientManager(dispatcher, dispatcher, center), center, dispatcher);

	@After
	public void stop() {
		dispatcher.stop();
	}

	static class Recorder extends UpdateAdapter {
		final List<Update> updates = new ArrayList<Update>();

		Recorder(String space, RtcController controller) {
			super(space, controller);
		}

		public void update(Update update) {
			updates.add(update);
		}
	}

	private static String op(String space, String container, String type, String op, String key, String value) {
		return "{\"sid\":\"" + space + "\",\"cn\":\"" + container + "\",\"type\":\"" + type + "\",\"op\":\"" + op
				+ "\",\"key\":\"" + key + "\",\"value\":\"" + value + "\",\"time\":7}";
	}

	private static String update(String... ops) {
		return "{\"update\":[" + String.join(",", ops) + "]}";
	}

	private static List<String> values(Update update, String container) {
		List<String> values = new ArrayList<String>();
		for (Object operation : update.getOperationsForContainer(container)) {
			OperationMemento memento = (OperationMemento) operation;
			values.add(memento.getOperationName() + " " + memento.getKey() + "=" + memento.getValue());
		}
		return values;
	}

	@Test
	public void firstUpdateArrivesAsRefreshThenChangesAndRefreshDeliversTheHeldState() {
		Recorder recorder = new Recorder("lab", controller);
		controller.processUpdate(update(op("lab", "colors", "list", "add", "", "red"),
				op("lab", "sizes", "map", "change", "hat", "L"), op("other", "colors", "list", "add", "", "blue")));
		controller.processUpdate(update(op("lab", "colors", "list", "add", "", "green"),
				op("lab", "sizes", "map", "remove", "hat", "L")));

		assertEquals(2, recorder.updates.size());
		assertTrue(recorder.updates.get(0).isRefresh());
		assertEquals("L", recorder.updates.get(0).getValue("sizes", "hat"));
		assertFalse(recorder.updates.get(1).isRefresh());
		assertEquals(List.of("add =green"), values(recorder.updates.get(1), "colors"));

		Recorder late = new Recorder("lab", controller);
		controller.refresh("lab");
		assertEquals(1, late.updates.size());
		assertTrue(late.updates.get(0).isRefresh());
		assertEquals(List.of("add =red", "add =green"), values(late.updates.get(0), "colors"));
		assertEquals(List.of(), values(late.updates.get(0), "sizes"));
		assertEquals(2, recorder.updates.size()); // a refresh after the first is not passed on
	}

	@Test(expected = java.io.IOException.class)
	public void textThatIsNoUpdateIsRefused() throws Exception {
		new JsonUpdateEncoder().decode("not json");
	}
}
