/*
 * Drives the bridge that pages call against the host's client objects on the SWT display. It
 * covers the chat, contact, email and status calls, awareness and window callbacks, forwarding of
 * persistent chat calls, and the browser windows the bridge opens, reuses, disables and closes.
 * Class set-up creates the display, starts the host, stops any leftover dispatchers, sets a direct
 * connection and shortens name resolution. Results that arrive through callbacks or the display
 * are awaited with pump. Events that must not arrive are checked after a fixed pumpFor.
 */
package com.ibm.rtc.web.utils;

import static com.ibm.rtc.web.utils.UtilsHost.*;
import static org.junit.Assert.*;

import com.ibm.collaboration.realtime.addpartnerwizard.AddPartnerToGroupDialog;
import com.ibm.collaboration.realtime.browser.Browser;
import com.ibm.collaboration.realtime.imhub.actions.SendEmailAction;
import com.ibm.collaboration.realtime.im.community.CommunityImpl;
import com.ibm.collaboration.realtime.people.PeopleServiceImpl;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.PersonImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.BeforeClass;
import org.junit.Test;

/** The bridge the plug-in's pages call, and its browser windows, on the SWT display. */
public class BridgeTest {

	/** A page's callback: the bridge calls handleEvent by reflection. */
	public static class Callback {
		/**
		 * The list is synchronized, so events that a callback adds on another thread are seen by
		 * the test's checks.
		 */
		final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());

		/**
		 * The method must stay public, keep this name and take one Object, since it is found by
		 * reflection.
		 */
		public void handleEvent(Object event) {
			events.add(event);
		}
	}

	@BeforeClass
	public static void host() throws Exception {
		// Creating the default display first ties SWT's display to this thread, on which the
		// windows are opened and events are pumped.
		Display.getDefault();
		start();
		// Any session the host start left running is stopped before the test connection properties
		// are set.
		HTTPUtils.stopRtcDispatchers();
		HTTPUtils.setConnectionProperties(direct("alice", "alicepw"));
		// The resolve timeout is shortened so that a name that cannot be resolved, such as
		// "nobody" in the awareness test, does not stall a test.
		UserNameResolver.setResolveTimeout(3000);
	}

	/** Whether the window's awareness registration has stored its persons and names. */
	private static boolean registered(String uid) {
		// Scans the array copy made by toArray rather than iterating the live collection.
		for (Object listener : JSServiceBridge.windowListeners.toArray()) {
			RegisteredPersonListener rpl = (RegisteredPersonListener) listener;
			// A registration counts only once its names array is set, so a window whose
			// registration is still being filled in reports false.
			if (uid.equals(rpl.mWindowUid) && rpl.mNames != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The person's contact id; in this directory it is a distinguished name of the CN=.../O=...
	 * form asserted below.
	 */
	private static String dn(Object person) {
		return ((PersonImpl) person).getContactId();
	}

	// Bridge calls.
	@Test
	public void bridgeCallsReachTheClient() {
		// The bridge's community is the host's own, so status changes made through the bridge can
		// be read from it directly.
		CommunityImpl own = (CommunityImpl) JSServiceBridge.getCommunity();
		JSServiceBridge.setStatus("32");
		assertEquals("32", own.getStatus());
		// setStatusText sets both the status code and its text in one call, as the combined
		// assertion checks.
		JSServiceBridge.setStatusText("64", "In a meeting");
		assertEquals("64 In a meeting", own.getStatus() + " " + own.getStatusText());
		// The chat, contact and email calls finish asynchronously, so one pump awaits all three
		// effects together.
		JSServiceBridge.startChat("bob");
		JSServiceBridge.AddToContacts("carol@example.com");
		JSServiceBridge.sendEmail("alice");
		assertTrue(pump(() -> !PeopleServiceImpl.conversations.isEmpty() && !AddPartnerToGroupDialog.opened.isEmpty()
				&& !SendEmailAction.sent.isEmpty()));
		// The short name and the email address are each resolved to the person's distinguished
		// name before the client is called.
		assertEquals("CN=Bob Brown/O=Example", dn(PeopleServiceImpl.conversations.get(0)));
		AddPartnerToGroupDialog dialog = AddPartnerToGroupDialog.opened.get(0);
		assertEquals("CN=Carol Clark/O=Example", dn(dialog.person));
		// The add-contact dialog is parented on the shell of the active workbench window.
		assertSame(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), dialog.shell);
		// sendEmail hands over exactly one person, the resolved name it was given.
		assertEquals(1, SendEmailAction.sent.get(0).length);
		assertEquals("CN=Alice Adams/O=Example", dn(SendEmailAction.sent.get(0)[0]));
	}

	@Test
	public void awarenessReportsStatusUnderTheRegisteredNameUntilUnregistered() {
		Callback status = new Callback();
		Callback text = new Callback();
		// Three names are registered and one of them cannot be resolved, so only two persons
		// report an initial status and text.
		JSServiceBridge.registerNamesForAwareness("aware", status, text, null,
				new String[] { "bob@example.com", "nobody", "carol@example.com" });
		assertTrue(pump(() -> text.events.size() == 2 && registered("aware")));
		// Events carry the name as the page registered it, not the resolved id, and a first report
		// has "0" as its old value.
		assertEquals("bob@example.com", ((PropertyContainer) status.events.get(0)).name);
		assertEquals("0", ((PropertyContainer) status.events.get(0)).oldValue);
		assertEquals("carol@example.com", ((PropertyContainer) text.events.get(1)).name);
		PersonImpl carol = (PersonImpl) PeopleUtil.getPerson("carol", community.getId(), false);
		// Changing a watched person's status and message raises one more event on each callback.
		carol.setStatus("32");
		carol.setStatusMessage("Away");
		assertTrue(pump(() -> status.events.size() == 3 && text.events.size() == 3));
		PropertyContainer changed = (PropertyContainer) status.events.get(2);
		// A change event names the property and the new value, and its community id is the host.
		assertEquals("carol@example.com status 32 " + host, changed.name + " " + changed.propName + " "
				+ changed.newValue + " " + changed.communityId);
		assertEquals("Away", ((PropertyContainer) text.events.get(2)).newValue);
		// After unregistering, a further change must add no status event; pumpFor gives any stray
		// event time to arrive.
		JSServiceBridge.unregisterNamesForAwareness("aware");
		carol.setStatus("64");
		pumpFor(300);
		assertEquals(3, status.events.size());
	}

	@Test
	public void windowCallbackGetsTheDecodedStringUntilRemoved() {
		Callback callback = new Callback();
		JSServiceBridge.registerWindowCallback("w", callback);
		// The string is URL-decoded before delivery, so %20 becomes a space and %26 an ampersand.
		JSServiceBridge.callWindowCallback("w", "a%20b%26c");
		assertTrue(pump(() -> callback.events.size() == 1));
		assertEquals("a b&c", ((GenericParms) callback.events.get(0)).mStr);
		// Registering null under the same id removes the callback, so the next call is dropped.
		JSServiceBridge.registerWindowCallback("w", null);
		JSServiceBridge.callWindowCallback("w", "x");
		pumpFor(200);
		assertEquals(1, callback.events.size());
	}

	@Test
	public void persistentChatCallsAreForwardedWhileAHandlerIsSet() {
		List<String> calls = new ArrayList<String>();
		// Each forwarded call records its method and arguments, so one comparison of the joined
		// list checks both order and arguments.
		JSServiceBridge.setPersistentChat(new JSServiceBridgePersistentChat() {
			public void chatAddedToServerFolder(String chat, String parent) { calls.add("chat+" + chat + parent); }
			public void chatRemovedFromServerFolder(String chat) { calls.add("chat-" + chat); }
			public void folderAddedToServerFolder(String folder, String title, String parent) { calls.add("folder+" + folder + title + parent); }
			public void folderRemovedFromServerFolder(String folder) { calls.add("folder-" + folder); }
			public boolean openChat(String id, String title) { calls.add("open" + id + title); return true; }
		});
		JSServiceBridge.chatAddedToServerFolder("c", "p");
		JSServiceBridge.chatRemovedFromServerFolder("c");
		JSServiceBridge.folderAddedToServerFolder("f", "t", "p");
		JSServiceBridge.folderRemovedFromServerFolder("f");
		assertTrue(JSServiceBridge.openChat("m", "T"));
		assertEquals("[chat+cp, chat-c, folder+ftp, folder-f, openmT]", calls.toString());
		// With the handler cleared, openChat returns false instead of forwarding.
		JSServiceBridge.setPersistentChat(null);
		assertFalse(JSServiceBridge.openChat("m", "T"));
	}

	// Browser windows.
	private static Shell window(String title) {
		// Returns the first open shell with the given title, or null when there is none.
		for (Shell shell : Display.getDefault().getShells()) {
			if (title.equals(shell.getText())) {
				return shell;
			}
		}
		return null;
	}

	private static Browser browser(Shell shell) {
		// Each window keeps its browser on the shell under the data key "browser".
		return (Browser) shell.getData("browser");
	}

	@Test
	public void browserWindowOpensIsReusedAndCloses() {
		// An empty uid opens a new window, as null does, and the relative path is resolved against
		// the server and context.
		JSServiceBridge.LaunchShellBrowser("", "/" + CTX + "/page.html", "Page", 400, 300);
		assertTrue(pump(() -> window("Page") != null));
		Shell shell = window("Page");
		String uid = JSServiceBridge.getXULRunnerWindowID(shell);
		// Every page URL goes through the login redirect, and the window's uid is appended as a
		// query parameter.
		String redirect = LoginUtil.getRedirectUrl() + "http://" + host + "/" + CTX;
		assertEquals(redirect + "/page.html?windowUid=" + uid, browser(shell).getUrl());
		assertSame(shell, JSServiceBridge.getXULRunnerWindow(uid));
		// An existing uid loads the new URL into that window instead of opening another, so no
		// window titled "Other" appears.
		JSServiceBridge.LaunchShellBrowser(uid, "http://" + host + "/" + CTX + "/next.html?a=1", "Other", 400, 300);
		assertTrue(pump(() -> browser(shell).getUrl().contains("next.html")));
		// When the URL already has a query, the uid is joined with & rather than ?.
		assertEquals(redirect + "/next.html?a=1&windowUid=" + uid, browser(shell).getUrl());
		assertNull(window("Other"));
		// Closing by uid disposes the shell at once and removes it from the uid lookup.
		JSServiceBridge.closeXULRunnerWindow(uid);
		assertTrue(shell.isDisposed());
		assertNull(JSServiceBridge.getXULRunnerWindow(uid));
	}

	@Test
	public void pageClosingItsWindowDropsCallbacksAndAwareness() {
		JSServiceBridge.LaunchShellBrowser(null, "/" + CTX + "/page.html", "Closing", 400, 300);
		assertTrue(pump(() -> window("Closing") != null));
		Shell shell = window("Closing");
		String uid = JSServiceBridge.getXULRunnerWindowID(shell);
		Callback callback = new Callback();
		JSServiceBridge.registerWindowCallback(uid, callback);
		// The same callback takes both status and text, so one watched person gives two initial
		// events.
		JSServiceBridge.registerNamesForAwareness(uid, callback, callback, null, new String[] { "bob@example.com" });
		assertTrue(pump(() -> callback.events.size() == 2 && registered(uid)));
		// A page closing its own window must clean up as closing by uid does: the shell is
		// disposed and its callback and awareness registration are dropped.
		browser(shell).closeWindow();
		assertTrue(shell.isDisposed());
		assertNull(JSServiceBridge.getXULRunnerWindow(uid));
		// After the close, neither the window callback nor a status change of the watched person
		// may add an event.
		JSServiceBridge.callWindowCallback(uid, "x");
		((PersonImpl) PeopleUtil.getPerson("bob", community.getId(), false)).setStatus("96");
		pumpFor(300);
		assertEquals(2, callback.events.size());
	}

	@Test
	public void allBrowsersAreDisabledAndEnabled() {
		JSServiceBridge.LaunchShellBrowser(null, "/" + CTX + "/page.html", "Enabled", 400, 300);
		assertTrue(pump(() -> window("Enabled") != null));
		Browser browser = browser(window("Enabled"));
		// The switch reaches each open browser. It is checked on one window, which is closed
		// afterwards so later tests do not find it.
		JSServiceBridge.setAllBrowsersEnabled(false);
		assertFalse(browser.getEnabled());
		JSServiceBridge.setAllBrowsersEnabled(true);
		assertTrue(browser.getEnabled());
		window("Enabled").close();
	}
}
