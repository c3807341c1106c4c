/*
 * Tests space behaviour against a new StubServer for each test. login connects a Client's manager,
 * logs in and waits for LoginSuccess, and joined also joins SPACE with the password "pw". Tests
 * then compare what Client.Updates and Client.Results queue with the expected "op key=value"
 * lists. Every Client is kept in clients, so @After stops them all and then the server. Some tests
 * measure in-flight polls through Client.polling to check when polling stops.
 */
package com.ibm.rtccore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.StubServer;

/**
 * Against the server stand-in: joining, list, map and channel changes seen by every
 * joined client, refresh, leave and update errors; and the error rules they rest on.
 */
public class SpaceTest {
	private static final String SPACE = "team room";
	private StubServer server;
	private final List<Client> clients = new ArrayList<Client>();

	@Before
	public void startServer() throws Exception {
		// Port 0 takes a free port, which login reads back by getPort.
		server = new StubServer(0);
		server.start();
	}

	@After
	public void stopAll() {
		// Stops every client that login made, including those of a failed test, before the server
		// goes down.
		for (Client client : clients) {
			client.stop();
		}
		server.stop();
	}

	private Client login(String user, String password, boolean postSupported) throws Exception {
		// Update retry of 1. postSupported decides how changes are sent, as the test with bob's
		// PUT and DELETE notes.
		Client client = new Client(1, postSupported);
		clients.add(client);
		client.manager.connect("http://127.0.0.1:" + server.getPort(), user, password, "auth");
		client.controller.login();
		// Returns only after LoginSuccess and fails after Client.WAIT otherwise.
		client.await("LoginSuccess");
		return client;
	}

	private Client joined(String user, String password) throws Exception {
		Client client = login(user, password, true);
		// "pw" is the space password; wrongSpacePasswordAndRefusedChanges joins with "not pw".
		client.controller.join(SPACE, "pw", user);
		client.await("Joined");
		return client;
	}

	private static List<String> list(String... ops) {
		// List.of equals any list with the same elements in order, such as the ArrayList that
		// Client.ops returns.
		return List.of(ops);
	}

	/** Puts "red" in the colors list and hat=L in the sizes map, both accepted. */
	private static void addRedAndHat(Client client) throws Exception {
		// One Results takes both answers, so both are checked against the same "ok" whatever order
		// they arrive in.
		Client.Results results = new Client.Results();
		client.controller.addListEntry(SPACE, "colors", "red", results);
		client.controller.updateMapEntry(SPACE, "sizes", "hat", "L", results);
		assertEquals("ok", results.next());
		assertEquals("ok", results.next());
	}

	@Test
	public void joinGivesTheSpaceStateAsRefresh() throws Exception {
		Client alice = joined("alice", "alicepw");
		addRedAndHat(alice);

		Client bob = login("bob", "bobpw", true);
		// Registered before the join, so it catches the refresh that the join brings.
		Client.Updates updates = new Client.Updates(SPACE, bob.controller);
		JSONObject userInfo = new JSONObject();
		userInfo.put("userName", "bob");
		userInfo.put("displayName", "Bob Brown");
		userInfo.put("clientType", "rich");
		bob.controller.join(SPACE, "pw", userInfo);
		// The Joined notification's data is the space name.
		assertEquals(SPACE, bob.await("Joined"));
		Update first = updates.next();
		assertTrue(first.isRefresh());
		assertEquals(list("add =red"), Client.ops(first, "colors"));
		assertEquals(list("change hat=L"), Client.ops(first, "sizes"));
	}

	@Test
	public void listChangesReachEveryJoinedClient() throws Exception {
		Client alice = joined("alice", "alicepw");
		// bob sends his changes as PUT and DELETE with the fields in the query string
		Client bob = login("bob", "bobpw", false);
		bob.controller.join(SPACE, "pw", "Bob");
		bob.await("Joined");
		Client.Updates aliceSees = new Client.Updates(SPACE, alice.controller);
		// Each side sees every change, the sender's own included.
		Client.Updates bobSees = new Client.Updates(SPACE, bob.controller);
		Client.Results results = new Client.Results();

		alice.controller.addListEntry(SPACE, "colors", "dark red", results);
		assertEquals("ok", results.next());
		assertEquals(list("add =dark red"), Client.ops(aliceSees.next(), "colors"));
		assertEquals(list("add =dark red"), Client.ops(bobSees.next(), "colors"));
		// bob.list reads the container his own controller keeps, so this shows the update was
		// applied there.
		assertEquals(list("dark red"), bob.list(SPACE, "colors"));

		bob.controller.removeListEntry(SPACE, "colors", "dark red", results);
		assertEquals("ok", results.next());
		assertEquals(list("remove =dark red"), Client.ops(aliceSees.next(), "colors"));
		assertEquals(list("remove =dark red"), Client.ops(bobSees.next(), "colors"));
		assertEquals(list(), alice.list(SPACE, "colors"));
		assertEquals(list(), bob.list(SPACE, "colors"));
	}

	@Test
	public void mapChanges() throws Exception {
		Client alice = joined("alice", "alicepw");
		Client.Updates updates = new Client.Updates(SPACE, alice.controller);
		Client.Results results = new Client.Results();
		alice.controller.updateMapEntry(SPACE, "people", "title", "Plan", results);
		assertEquals("ok", results.next());
		assertEquals(list("change title=Plan"), Client.ops(updates.next(), "people"));
		alice.controller.updateMapEntryByPrefix(SPACE, "people", "u1", "name", "Ann", results);
		assertEquals("ok", results.next());
		assertEquals(list("change u1.name=Ann"), Client.ops(updates.next(), "people"));
		Map<String, String> u2 = new LinkedHashMap<String, String>();
		u2.put("name", "Bob");
		u2.put("role", "lead");
		alice.controller.updateMapEntriesByPrefix(SPACE, "people", "u2", u2, results);
		assertEquals("ok", results.next());
		assertEquals(list("change u2.name=Bob", "change u2.role=lead"), Client.ops(updates.next(), "people"));

		alice.controller.removeMapEntry(SPACE, "people", "title", results);
		assertEquals("ok", results.next());
		assertEquals(list("remove title=Plan"), Client.ops(updates.next(), "people"));
		// The synchronous removal answers its handler before returning, so poll without a wait
		// already finds "ok".
		alice.controller.removeMapEntrySync(SPACE, "people", "u1.name", results);
		assertEquals("ok", results.queue.poll()); // answered before the call returns
		assertEquals(list("remove u1.name=Ann"), Client.ops(updates.next(), "people"));
		assertEquals(Map.of("u2.name", "Bob", "u2.role", "lead"), alice.map(SPACE, "people"));
		alice.controller.removeMapEntryByPrefix(SPACE, "people", "u2", results);
		assertEquals("ok", results.next());
		assertEquals(list("remove u2.name=Bob", "remove u2.role=lead"), Client.ops(updates.next(), "people"));

		alice.controller.updateMapEntry(SPACE, "votes", "ann", "yes", results);
		alice.controller.updateMapEntry(SPACE, "votes", "bob", "no", results);
		assertEquals("ok", results.next());
		assertEquals("ok", results.next());
		// The two vote changes may come as one update or two, so updates are read until the map
		// holds both; the removal's update is then the next one.
		while (alice.map(SPACE, "votes").size() < 2) {
			updates.next();
		}
		// removeMap takes no handler, so only the update and the emptied map show that it took
		// effect.
		alice.controller.removeMap(SPACE, "votes");
		assertEquals(list("remove ann=yes", "remove bob=no"), Client.ops(updates.next(), "votes"));
		assertEquals(Map.of(), alice.map(SPACE, "votes"));
		assertEquals(Map.of(), alice.map(SPACE, "people"));
	}

	@Test
	public void channelMessageReachesTheOthers() throws Exception {
		Client alice = joined("alice", "alicepw");
		Client bob = joined("bob", "bobpw");
		Client.Updates bobSees = new Client.Updates(SPACE, bob.controller);
		Client.Results results = new Client.Results();
		alice.controller.sendMessage(SPACE, "chat", "hello all", results);
		assertEquals("ok", results.next());
		Update update = bobSees.next();
		assertEquals(list("add =hello all"), Client.ops(update, "chat"));
		// isChannel tells this message apart from a list add, whose operation text would read the
		// same.
		assertTrue(((OperationMemento) update.getOperations().get(0)).isChannel());
	}

	@Test
	public void refreshDeliversTheSpaceStateAgain() throws Exception {
		Client alice = joined("alice", "alicepw");
		addRedAndHat(alice);
		Client bob = joined("bob", "bobpw");
		Client.Updates first = new Client.Updates(SPACE, bob.controller);
		assertTrue(first.next().isRefresh()); // the state the join brought
		// A second adapter added after the first has taken the join's refresh.
		Client.Updates late = new Client.Updates(SPACE, bob.controller);
		bob.controller.refresh(SPACE);
		Update refresh = late.next();
		assertTrue(refresh.isRefresh());
		assertEquals(list("add =red"), Client.ops(refresh, "colors"));
		assertEquals(list("change hat=L"), Client.ops(refresh, "sizes"));
		// The refresh went to late; the first adapter gets nothing within 200 ms.
		assertNull(first.queue.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void leaveStopsPollingWhenNoSpaceIsLeft() throws Exception {
		Client alice = joined("alice", "alicepw");
		Client bob = joined("bob", "bobpw");
		Client.Updates aliceSees = new Client.Updates(SPACE, alice.controller);
		long end = System.currentTimeMillis() + Client.WAIT;
		// Waits for the first poll to be in flight; exactly one is expected.
		while (alice.polling.get() == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(1, alice.polling.get());
		alice.controller.leave(SPACE);
		assertEquals(SPACE, alice.await("Leave"));
		end = System.currentTimeMillis() + Client.WAIT;
		// After leaving, waits for the outstanding poll to end before taking the count of polls
		// sent.
		while (alice.polling.get() > 0 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		int polls = alice.polls.get();
		Client.Results results = new Client.Results();
		bob.controller.addListEntry(SPACE, "colors", "red", results);
		assertEquals("ok", results.next());
		// bob's change gives alice's client 300 ms to start a poll; polling at 0 and an unchanged
		// count show it sent none.
		Thread.sleep(300);
		assertEquals(0, alice.polling.get());
		assertEquals(polls, alice.polls.get());
		assertEquals(0, alice.controller.getJoinedSpaceCount());
		assertTrue(aliceSees.queue.isEmpty());
	}

	@Test
	public void pollErrorsRetryThenUpdateErrorAndRejoin() throws Exception {
		Client alice = joined("alice", "alicepw");
		Client.Updates updates = new Client.Updates(SPACE, alice.controller);
		// From here the server answers polls with status 500.
		server.failPolls(500);
		alice.await("TryingReconnection");
		alice.await("TryingReconnection", 3 * Client.WAIT); // after the code's own 5 s wait
		// After the retries comes UpdateError, and the client then counts no joined space.
		alice.await("UpdateError");
		assertEquals(0, alice.controller.getJoinedSpaceCount());

		// the server kept her in the space: a rejoin takes up the updates again
		server.failPolls(0);
		Client.Results results = new Client.Results();
		// Made while alice is out of the space; the rejoin must deliver it.
		alice.controller.addListEntry(SPACE, "colors", "blue", results);
		assertEquals("ok", results.next());
		alice.controller.rejoin(SPACE, "pw", "Alice");
		alice.await("Joined");
		assertEquals(list("add =blue"), Client.ops(updates.next(), "colors"));
	}

	@Test
	public void pollAnsweredAfterAnErrorReportsReconnectSuccessful() throws Exception {
		Client alice = joined("alice", "alicepw");
		Client.Updates updates = new Client.Updates(SPACE, alice.controller);
		// A 503 answer to a poll also starts TryingReconnection.
		server.failPolls(503);
		alice.await("TryingReconnection");
		server.failPolls(0);
		Client.Results results = new Client.Results();
		alice.controller.addListEntry(SPACE, "colors", "green", results);
		assertEquals("ok", results.next());
		// The first poll answered after the error reports ReconnectSuccessful, and no UpdateError
		// is ever raised.
		alice.await("ReconnectSuccessful", 3 * Client.WAIT);
		assertEquals(list("add =green"), Client.ops(updates.next(), "colors"));
		assertEquals(0, alice.count("UpdateError"));
	}

	@Test
	public void wrongSpacePasswordAndRefusedChanges() throws Exception {
		joined("alice", "alicepw");
		Client carol = login("carol", "carolpw", false);
		// carol's client sends changes without POST; her join with the wrong password fails.
		carol.controller.join(SPACE, "not pw", "Carol");
		assertEquals(SPACE, carol.await("SessionPasswordInvalid"));
		assertFalse(carol.controller.isJoined(SPACE));
		Client.Results results = new Client.Results();
		// sent with her space password in the query string
		carol.controller.addListEntry(SPACE, "colors", "red", results);
		// A change from a client holding the wrong space password is refused with 409 and raises
		// SessionPasswordInvalid again.
		assertEquals("error 409", results.next());
		carol.await("SessionPasswordInvalid");

		Client bob = login("bob", "bobpw", true);
		bob.controller.addListEntry(SPACE, "colors", "red", results);
		// bob never joined: his change is refused with 403 and raises SessionAccessForbidden.
		assertEquals("error 403", results.next());
		bob.await("SessionAccessForbidden");
		// Neither refused client ever counts as joined.
		assertEquals(0, carol.count("Joined") + bob.count("Joined"));
	}
}
