/*
 * Checks HTTPUtils' connection handling against the test server set up by the host start. It
 * covers login over direct, token, reverse-proxy and forward-proxy set-ups, and one controller
 * shared by threads that start together. It also covers plain and JSON requests, attribute lookups
 * on the advanced server, the licence check with its failure dialog and retries, the session
 * token, and the login URL helpers. Each test sets up its own session, and the dispatchers are
 * stopped after every test so the next one starts without a session. Who owns a session is read
 * back from the token cookie.
 */
package com.ibm.rtc.web.utils;

import static com.ibm.rtc.web.utils.UtilsHost.*;
import static org.junit.Assert.*;

import com.ibm.collaboration.realtime.servicehub.ServiceHub;
import com.ibm.rtccore.HttpRtcController;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.httpclient.NameValuePair;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The utils' connection, HTTP calls, advanced server, licence, token and login helpers. */
public class ConnectionTest {

	@BeforeClass
	public static void host() throws Exception {
		start();
	}

	@After
	public void stopSession() {
		// Because of this stop, the next getHttpRtcController builds a new stack, as the first
		// test shows by comparing controllers.
		HTTPUtils.stopRtcDispatchers();
	}

	/** Whose session HTTPUtils holds, as the server stand-in sees its LtpaToken cookie. */
	private static String sessionOwner() throws Exception {
		// Only a logged-in client is expected to hold a token, and this assertion guards the parse
		// below.
		assertTrue(HTTPUtils.getHttpClient().isLoggedIn());
		String cookie = HTTPUtils.getUserLtpaToken();
		// The value runs from just after "LtpaToken=" to the first semicolon, or to the end when
		// there is none. For "LtpaToken=abc;path=/" the end is 13 and the value is "abc".
		int end = cookie.indexOf(';');
		return tokenOwner(cookie.substring("LtpaToken=".length(), end < 0 ? cookie.length() : end));
	}

	// Connection set-up, login, stop.
	@Test
	public void connectionSetUpLogsInAndStopsDispatchers() throws Exception {
		session(direct("alice", "alicepw"));
		HttpRtcController controller = HTTPUtils.getHttpRtcController();
		assertEquals("{\"loginId\":\"alice\"}", sessionOwner());
		HTTPUtils.stopRtcDispatchers();
		// Stopping the dispatchers discards the controller, so the next call returns a different
		// one.
		assertNotSame(controller, HTTPUtils.getHttpRtcController());
	}

	@Test
	public void connectionVariantsLogIn() throws Exception {
		String bob = "{\"loginId\":\"bob\"}";
		// With a null password and a token obtained by login, the client authenticates by token
		// instead of by password.
		session(withToken(direct("bob", null), login("bob", "bobpw")));
		assertEquals(bob, sessionOwner());
		session(viaReverseProxy(direct("bob", "bobpw"), host));
		assertEquals(bob, sessionOwner());
		session(withToken(viaReverseProxy(direct("bob", null), host), login("bob", "bobpw")));
		assertEquals(bob, sessionOwner());
		// Through the forward proxy only: nothing listens at the server address itself.
		session(viaForwardProxy(direct(NOWHERE, "bob", "bobpw")));
		assertEquals(bob, sessionOwner());
		session(withToken(viaForwardProxy(direct(NOWHERE, "bob", null)), login("bob", "bobpw")));
		assertEquals(bob, sessionOwner());
		session(viaForwardProxy(viaReverseProxy(direct(NOWHERE, "bob", "bobpw"), NOWHERE)));
		assertEquals(bob, sessionOwner());
		session(withToken(viaForwardProxy(viaReverseProxy(direct(NOWHERE, "bob", null), NOWHERE)), login("bob", "bobpw")));
		assertEquals(bob, sessionOwner());
		// a reverse proxy base URL with no path after the host
		Map noPath = viaReverseProxy(direct("bob", "bobpw"), host);
		noPath.put("reverseProxyBaseURL", "http://" + host);
		session(noPath);
		assertEquals(bob, sessionOwner());
		// no forward proxy port: the stack is built, as for a direct connection, and cannot log in
		Map noPort = viaForwardProxy(viaReverseProxy(direct(NOWHERE, "bob", "bobpw"), NOWHERE));
		noPort.remove("proxyPort");
		session(noPort);
		assertNotNull(HTTPUtils.getHttpRtcController());
		assertFalse(HTTPUtils.getHttpClient().isLoggedIn());
	}

	@Test
	public void threadsStartingTogetherShareOneStackAndEachGetsItsOwnAnswer() throws Exception {
		Map properties = direct("alice", "alicepw");
		String url = HTTPUtils.getBrowserBaseUrl() + "token_check.jsp";
		// The case runs twenty times because a race between the two first callers shows only on
		// some runs.
		for (int i = 0; i < 20; i++) {
			HTTPUtils.stopRtcDispatchers();
			// Each round starts with no controller, so both threads race to create it.
			HTTPUtils.setConnectionProperties(properties);
			HttpRtcController[] controllers = new HttpRtcController[2];
			String[] answers = new String[2];
			// The latch releases both threads at once so that their first calls overlap.
			CountDownLatch go = new CountDownLatch(1);
			Thread[] threads = new Thread[2];
			for (int t = 0; t < 2; t++) {
				final int which = t;
				threads[t] = new Thread(() -> {
					try {
						go.await();
					} catch (InterruptedException e) {
						return;
					}
					controllers[which] = HTTPUtils.getHttpRtcController();
					// The two threads ask for different formats, so an answer crossed between them
					// would show up in the wrong shape.
					NameValuePair[] json = { new NameValuePair("format", which == 0 ? "json" : "text") };
					answers[which] = HTTPUtils.getInputStreamViaApache(url, json, false).readStreamToString(null);
				});
				threads[t].start();
			}
			go.countDown();
			for (Thread thread : threads) {
				// join waits at most ten seconds; a thread still running leaves its slots null,
				// and the checks below then fail.
				thread.join(10000);
			}
			assertNotNull(controllers[0]);
			assertSame(controllers[0], controllers[1]);
			assertEquals("{\"loginId\":\"alice\"}", answers[0]);
			assertTrue(answers[1], answers[1].matches("\\d+"));
		}
	}

	@Test
	public void wrongPasswordLeavesTheSessionWithoutToken() {
		// The wrong password is refused, but the stack is still set up, so the calls below run
		// without a session.
		session(direct("alice", "wrong"));
		assertFalse(HTTPUtils.getHttpClient().isLoggedIn());
		assertEquals("", HTTPUtils.getUserLtpaToken());
		// a search that gets no answer finds nothing
		assertNull(HTTPUtils.getUserAttributeFromAdvanced("carol", "dn"));
	}

	// HTTP calls in the session.
	@Test
	public void httpCallsInTheSession() {
		session(direct("alice", "alicepw"));
		String url = HTTPUtils.getBrowserBaseUrl() + "token_check.jsp";
		// The one-argument call sends no parameters; its body is parsed as a number and only
		// bounded from below.
		HTTPRequestResponse get = HTTPUtils.getInputStreamViaApache(url);
		assertEquals(200, get.mStatusCodeVal);
		assertTrue(Long.parseLong(get.readStreamToString(null)) >= 120000);
		NameValuePair[] json = { new NameValuePair("format", "json") };
		// The same JSON answer comes back whether the boolean flag is false or true, read here
		// with an explicit UTF-8 charset.
		assertEquals("{\"loginId\":\"alice\"}", HTTPUtils.getInputStreamViaApache(url, json, false).readStreamToString("UTF-8"));
		assertEquals("{\"loginId\":\"alice\"}", HTTPUtils.getInputStreamViaApache(url, json, true).readStreamToString("UTF-8"));
	}

	@Test
	public void answerOtherThan200HasNoBody() {
		session(direct("alice", "alicepw"));
		HTTPRequestResponse missing = HTTPUtils.getInputStreamViaApache(HTTPUtils.getBrowserBaseUrl() + "missing.jsp");
		assertEquals(404, missing.mStatusCodeVal);
		// For a status other than 200 the stream is null, and reading it gives an empty string
		// instead of throwing.
		assertNull(missing.mIS);
		assertEquals("", missing.readStreamToString(null));
	}

	// User attributes from the advanced server.
	@Test
	public void userAttributesFromAdvanced() {
		session(direct("alice", "alicepw"));
		// One search by short name yields the distinguished name, the user name or the email,
		// depending on the attribute key.
		assertEquals("CN=Carol Clark/O=Example", HTTPUtils.getUserAttributeFromAdvanced("carol", "dn"));
		assertEquals("carol", HTTPUtils.getUserAttributeFromAdvanced("carol", "userName"));
		assertEquals("carol@example.com", HTTPUtils.getUserAttributeFromAdvanced("carol", "email"));
	}

	/**
	 * A search the server answers with no match throws IndexOutOfBoundsException, whereas a search
	 * that gets no answer returns null.
	 */
	@Test(expected = IndexOutOfBoundsException.class)
	public void searchThatFindsNobodyThrows() {
		session(direct("alice", "alicepw"));
		HTTPUtils.getUserAttributeFromAdvanced("nobody", "dn");
	}

	// Licence check.
	private static final String TITLE = "Advanced server";
	/**
	 * Titles of the failure dialogs closed so far. The list is shared across tests because the
	 * closing timer keeps running once it has started.
	 */
	private static final List<String> dialogs = new ArrayList<String>();

	/** Closes the failure dialogs as they open, noting each. */
	private static void closeDialogs() {
		// Records and closes each visible shell with the failure title, then reschedules itself
		// every 50 ms so dialogs are closed while a test pumps.
		for (Shell shell : Display.getDefault().getShells()) {
			if (TITLE.equals(shell.getText()) && shell.isVisible()) {
				dialogs.add(shell.getText());
				shell.close();
			}
		}
		Display.getDefault().timerExec(50, ConnectionTest::closeDialogs);
	}

	/**
	 * The same listener the host registers: the failure message is shown only when the result is
	 * unlicensed.
	 */
	private static final IAdvancedLicense showFailure = () -> {
		if (!AdvancedLicense.isLicensed()) {
			AdvancedLicense.displayFailureMessage();
		}
	};

	@Test
	public void licenceRefusedShowsFailureOnceAndResets() {
		session(direct("alice", "alicepw"));
		// The closer is started before the check, so the failure dialog is counted and closed as
		// soon as it appears.
		closeDialogs();
		// Reset so that a stage left by an earlier test does not stop checkLicense from starting.
		AdvancedLicense.resetCheck();
		AdvancedLicense.setServer(HTTPUtils.getFullAdvancedServerUrl());
		AdvancedLicense.setFailureTitle(TITLE);
		AdvancedLicense.setFailureMsg("Not licensed");
		AdvancedLicense.register(showFailure);
		try {
			// checkLicense returns true when it starts a check, and false when called again after
			// that check has finished.
			assertTrue(AdvancedLicense.checkLicense());
			assertTrue(pump(() -> dialogs.size() == 1));
			assertFalse(AdvancedLicense.isLicensed());
			assertEquals(AdvancedLicense.STAGE_FINISHED, AdvancedLicense.getStage());
			assertFalse(AdvancedLicense.checkLicense());
			// Asking again for the failure message in the same session shows nothing, so the count
			// stays at one.
			AdvancedLicense.displayFailureMessage();
			pumpFor(300);
			assertEquals(1, dialogs.size());
			// another user of the same server is told too
			session(direct("bob", "bobpw"));
			AdvancedLicense.displayFailureMessage();
			assertTrue(pump(() -> dialogs.size() == 2));
			AdvancedLicense.resetCheck();
			assertEquals(AdvancedLicense.STAGE_NOTSTARTED, AdvancedLicense.getStage());
		} finally {
			// Unregistered in finally so this listener does not fire during other licence tests.
			AdvancedLicense.unregister(showFailure);
		}
	}

	@Test
	public void licenceServerNotAnsweringIsRetried() throws Exception {
		session(direct("alice", "alicepw"));
		// A working request first proves the session is up, so any later failure comes only from
		// the unreachable licence server.
		assertEquals(200, HTTPUtils.getInputStreamViaApache(HTTPUtils.getBrowserBaseUrl() + "token_check.jsp").mStatusCodeVal);
		AdvancedLicense.resetCheck();
		// Nothing listens at this address, so the check's request fails.
		AdvancedLicense.setServer("http://" + NOWHERE);
		final IStatus[] result = new IStatus[1];
		final CountDownLatch ran = new CountDownLatch(1);
		JobChangeAdapter listener = new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				// Only the first finished licence job is recorded; later runs are ignored through
				// the count check.
				if (event.getJob().getName().equals("check advanced server license") && ran.getCount() > 0) {
					result[0] = event.getResult();
					ran.countDown();
				}
			}
		};
		Job.getJobManager().addJobChangeListener(listener);
		try {
			assertTrue(AdvancedLicense.checkLicense());
			assertTrue(ran.await(10, TimeUnit.SECONDS));
			// A failed attempt ends the job as cancelled and leaves the stage at started, while
			// the licence stays refused.
			assertSame(Status.CANCEL_STATUS, result[0]);
			assertEquals(AdvancedLicense.STAGE_STARTED, AdvancedLicense.getStage());
			assertFalse(AdvancedLicense.isLicensed());
		} finally {
			Job.getJobManager().removeJobChangeListener(listener);
			// Reset in finally so the started stage does not carry over into other tests.
			AdvancedLicense.resetCheck();
		}
		assertEquals(AdvancedLicense.STAGE_NOTSTARTED, AdvancedLicense.getStage());
	}

	// Session token.
	@Test
	public void sessionTokenFromClientIsKept() throws Exception {
		session(direct("alice", "alicepw"));
		String cookie = HTTPUtils.getUserLtpaToken();
		// The cookie has the form LtpaToken=value;path=/ with a non-empty value.
		assertTrue(cookie, cookie.matches("LtpaToken=[^;]+;path=/"));
		String port = String.valueOf(server.getPort());
		// Token returns the same cookie that HTTPUtils holds for the session.
		assertEquals(cookie, Token.getLtpaToken("http", "127.0.0.1", port, host));
		session(direct("bob", "bobpw"));
		// After a session under another user, the cookie found first is still returned.
		assertEquals(cookie, Token.getLtpaToken("http", "127.0.0.1", port, host));
	}

	/**
	 * Token keeps what it found for ten minutes and has no call to drop it, so each of these cases
	 * loads the class anew, as a new start of the plug-in does.
	 */
	private static String newStartToken(String protocol) throws Exception {
		URL classes = Token.class.getProtectionDomain().getCodeSource().getLocation();
		// A child loader that defines Token itself and delegates every other class to the parent.
		// The new Token therefore starts with empty static state but shares all other classes.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes }, Token.class.getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.equals(Token.class.getName())) {
					return super.loadClass(name, resolve);
				}
				// Loading under the class-loading lock and reusing a class already defined keeps
				// Token from being defined twice in this loader.
				synchronized (getClassLoadingLock(name)) {
					Class<?> loaded = findLoadedClass(name);
					return loaded != null ? loaded : findClass(name);
				}
			}
		}) {
			// The call goes through reflection because the newly loaded Token is a different class
			// from the one this test was compiled against.
			return (String) loader.loadClass(Token.class.getName())
					.getMethod("getLtpaToken", String.class, String.class, String.class, String.class)
					.invoke(null, protocol, "127.0.0.1", String.valueOf(server.getPort()), host);
		}
	}

	@Test
	public void sessionTokenFromNamesNsfThenFromCommunity() throws Exception {
		// With a refused password the client has no session token, yet the token the new Token
		// finds still belongs to the same user.
		session(direct("alice", "wrong"));
		assertEquals("{\"loginId\":\"alice\"}", tokenOwner(newStartToken("http")));
		// Restarting the client with a token of its own makes a newly loaded Token return that
		// token.
		ServiceHub.startClient(host, "alice", "wrong", "token-of-the-client");
		try {
			assertEquals("token-of-the-client", newStartToken("http"));
		} finally {
			// Restored in finally so later tests find the community logged in with valid
			// credentials.
			community = ServiceHub.startClient(host, "alice", "alicepw", login("alice", "alicepw"));
		}
		// asked for https, the password does not go on the wire as plain text
		StringBuffer wire = new StringBuffer();
		// A bare socket records every byte sent to it and serves as the community address, so what
		// Token transmits can be inspected.
		try (ServerSocket mailServer = new ServerSocket(0)) {
			new Thread(() -> {
				while (true) {
					try (Socket connection = mailServer.accept()) {
						// The short read timeout ends the read loop on each connection, letting
						// the next one be accepted.
						connection.setSoTimeout(300);
						byte[] bytes = new byte[4096];
						for (int n; (n = connection.getInputStream().read(bytes)) > 0;) {
							wire.append(new String(bytes, 0, n, StandardCharsets.ISO_8859_1));
						}
					} catch (IOException e) {
						// Once the socket is closed at the end of the try, accept fails and the
						// thread ends; other IO errors only move on to the next connection.
						if (mailServer.isClosed()) {
							return;
						}
					}
				}
			}).start();
			ServiceHub.startClient("127.0.0.1:" + mailServer.getLocalPort(), "alice", "alicepw", "token-of-the-client");
			assertEquals("token-of-the-client", newStartToken("https"));
			assertTrue(wire.length() > 0);
			assertFalse(wire.toString(), wire.toString().contains("alicepw"));
		} finally {
			community = ServiceHub.startClient(host, "alice", "alicepw", login("alice", "alicepw"));
		}
	}

	// Login helpers.
	@Test
	public void loginUtilUrlsAndCommunity() {
		// The results follow the configured host and context even when other protocol, host and
		// port values are passed.
		String base = "http://" + host + "/" + CTX + "/";
		assertEquals(base + "redirect.jsp?url=", LoginUtil.getRedirectUrl());
		assertEquals(base + "redirect.jsp?url=", LoginUtil.getRedirectUrl("http", "127.0.0.1", "1", "/x", host));
		assertEquals(base, LoginUtil.getBaseServerUrl("http", "127.0.0.1", "1"));
		// getCommunity for the configured host returns the host's own community.
		assertSame(community, LoginUtil.getCommunity(host));
	}

	@Test
	public void communityForNoOrAnotherHostIsTheDefault() {
		assertSame(community, LoginUtil.getCommunity(null));
		assertSame(community, LoginUtil.getCommunity("elsewhere.example:1"));
	}
}
