/*
 * Checks HttpClientManager sign-in against a local StubServer that is started before each test and
 * serves a "/proxy" path. The cases are password login, LTPA token login, the three proxy routes,
 * the login modules and logout. Each test gets its Client objects from client(), which records
 * them so that stopAll can stop them all. A sign-in is judged by the response status, by
 * notifications awaited by name such as "LoginSuccess" and "LoginError", and by isLoggedIn
 * together with a relogin delay.
 */
package com.ibm.rtccore.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.rtccore.Client;
import com.ibm.rtccore.connection.credentials.TokenLoginModule;
import com.ibm.rtccore.connection.credentials.UsernamePasswordLoginModule;
import com.ibm.rtccore.connection.httpclient.LoginResult;
import com.ibm.rtccore.notificationcenter.NotificationCenter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.httpclient.methods.GetMethod;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.StubServer;

/**
 * Against the server stand-in: signing in directly, by token, through the
 * proxies and through the login modules, and logging out.
 */
public class LoginTest {
	private StubServer server;
	private String base;
	private int port;
	private final List<Client> clients = new ArrayList<Client>();

	@Before
	public void startServer() throws Exception {
		// The server is built with port 0. base is built from the port read back after start(), so
		// every URL points at the port actually served.
		server = new StubServer(0, "/proxy");
		server.start();
		port = server.getPort();
		base = "http://127.0.0.1:" + port;
	}

	@After
	public void stopAll() {
		// Every Client made through client() is in the list, so each one is stopped before the
		// server goes down.
		for (Client client : clients) {
			client.stop();
		}
		server.stop();
	}

	private Client client() {
		Client client = new Client(1, true);
		clients.add(client);
		return client;
	}

	/**
	 * Shared by the password, token and proxy tests: a client counts as signed in only when it is
	 * logged in and its relogin timer was set from the token's lifetime.
	 */
	private static void assertSignedIn(Client client) {
		assertTrue(client.manager.isLoggedIn());
		// the token's time to live was asked for with the new token and sets the relogin timer
		assertTrue(client.reloginDelay > 0 && client.reloginDelay <= StubServer.TOKEN_TTL_MS);
	}

	@Test
	public void signInWithUserNameAndPassword() throws Exception {
		Client alice = client();
		// A password login is answered with a 302 redirect. The "LoginSuccess" notification comes
		// separately, so the test awaits it before checking the state.
		alice.manager.connect(base, "alice", "alicepw", "auth");
		LoginResult result = alice.controller.login();
		assertEquals(302, result.statusCode);
		alice.await("LoginSuccess");
		assertSignedIn(alice);
	}

	@Test
	public void requestMadeDuringALoginIsSentAfterIt() throws Exception {
		final AtomicInteger logins = new AtomicInteger();
		final AtomicInteger errors = new AtomicInteger();
		NotificationCenter center = NotificationCenter.getNotificationCenter("Relogin" + System.nanoTime());
		center.addNotificationListener("LoginError", notification -> errors.incrementAndGet());
		// The manager gets null dispatchers and a notification center of its own, so the error
		// count sees only this manager's notifications.
		HttpClientManager manager = new HttpClientManager(null, null, center) {
			protected void setReloginTimer(long timeRemaining) {
				// the first relogin fires 100 ms after the login
				super.setReloginTimer(logins.get() == 1 ? 2 * 60 * 1000 + 100 : timeRemaining);
			}

			protected void login(ResponseHandler handler) {
				// each login takes 300 ms
				logins.incrementAndGet();
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				super.login(handler);
			}
		};
		manager.connect(base, "alice", "alicepw", "auth");
		// Each response handler stores the status it was given here. The test checks that value
		// apart from the status execMethod returns.
		final int[] handled = { 0, 0 };
		Thread first = new Thread(manager::login);
		first.start();
		Thread.sleep(100);
		assertEquals(200, manager.execMethod(new GetMethod("/auth/token_check.jsp"), (code, method) -> handled[0] = code));
		first.join();
		// Polls up to 100 times, 10 ms apart (about one second), until the relogin timer has fired
		// and isLoggedIn turns false.
		for (int i = 0; i < 100 && manager.isLoggedIn(); i++) {
			Thread.sleep(10);
		}
		assertFalse("the relogin is under way", manager.isLoggedIn());
		int status = manager.execMethod(new GetMethod("/auth/token_check.jsp"), (code, method) -> handled[1] = code);
		manager.stop();
		assertEquals(200, status);
		assertEquals(200, handled[0]);
		assertEquals(200, handled[1]);
		assertEquals(0, errors.get());
	}

	@Test
	public void wrongPasswordGivesLoginError() throws Exception {
		Client alice = client();
		alice.manager.connect(base, "alice", "wrong", "auth");
		assertEquals(200, alice.controller.login().statusCode);
		alice.await("LoginError");
		assertFalse(alice.manager.isLoggedIn());
		assertEquals(0, alice.count("LoginSuccess"));
	}

	@Test
	public void signInWithLtpaToken() throws Exception {
		Client bob = client();
		// Client.token obtains a token from the server with bob's password. The client then signs
		// in with that token alone, which is answered 200.
		bob.manager.connectWithLtpaToken(base, "bob", Client.token(base, "bob", "bobpw"), "auth", "verify.jsp");
		assertEquals(200, bob.controller.login().statusCode);
		assertSignedIn(bob);
	}

	@Test
	public void signInThroughReverseAndForwardProxies() throws Exception {
		// Nothing listens at the target port, so what goes through the forward proxy is answered
		// by the proxy alone.
		String target = "http://127.0.0.1:1";
		String token = Client.token(base, "carol", "carolpw");
		Client[] viaPassword = { client(), client(), client() };
		viaPassword[0].manager.connectViaReverseProxy(base, "/proxy", null, null, "carol", "carolpw", "auth");
		viaPassword[1].manager.connectWithProxy(target, "carol", "carolpw", "127.0.0.1", port, null, null, "auth");
		viaPassword[2].manager.connectViaForwardReverseProxies(target, "/proxy", null, null, "127.0.0.1", port, null,
				null, "carol", "carolpw", "auth");
		for (Client client : viaPassword) {
			// The password routes answer 302 and the token routes below answer 200, the same as
			// the direct cases.
			assertEquals(302, client.controller.login().statusCode);
			client.await("LoginSuccess");
			assertSignedIn(client);
		}
		Client[] viaToken = { client(), client(), client() };
		viaToken[0].manager.connectWithTokenViaReverseProxy(base, "/proxy", null, null, "carol", token, "auth",
				"/verify.jsp");
		viaToken[1].manager.connectWithLtpaTokenViaProxy(target, "carol", token, "127.0.0.1", port, null, null, "auth",
				"/verify.jsp");
		viaToken[2].manager.connectWithTokenViaForwardReverseProxies(target, "/proxy", null, null, "127.0.0.1", port,
				null, null, "carol", token, "auth", "/verify.jsp");
		for (Client client : viaToken) {
			assertEquals(200, client.controller.login().statusCode);
			assertSignedIn(client);
		}
	}

	@Test
	public void logInThroughTheLoginModules() throws Exception {
		Client alice = client();
		alice.manager.connect(base, "alice", "alicepw", "auth");
		UsernamePasswordLoginModule passwordModule = new UsernamePasswordLoginModule();
		passwordModule.setContextRoot("auth");
		passwordModule.setLoginUrl("/j_security_check");
		passwordModule.setUserName("alice");
		passwordModule.setReverseProxyUserName("gateway"); // used through a reverse proxy only
		assertEquals(302, passwordModule.login(alice.manager, true).statusCode);
		// await returns the notification's payload, here the login context. Its user name and
		// e-mail id both come back as the login id.
		UserLoginContext context = (UserLoginContext) alice.await("LoginSuccess");
		assertEquals("alice", context.getUserName());
		assertEquals("alice", context.getUserEmailId());
		assertSignedIn(alice);
		// through the reverse proxy the destination's password stays out of the URL
		Client carol = client();
		carol.manager.connectViaReverseProxy(base, "/proxy", null, null, "carol", "carolpw", "auth");
		passwordModule.setUseReverseProxy(true);
		passwordModule.setReverseProxySuffix("/proxy");
		passwordModule.setUserName("carol");
		LoginResult viaProxy = passwordModule.login(carol.manager, true);
		assertEquals(302, viaProxy.statusCode);
		assertEquals(null, viaProxy.method.getQueryString());
		carol.await("LoginSuccess");

		Client bob = client();
		// A token sign-in connects with a null password under the token context root.
		bob.manager.connect(base, "bob", null, TokenLoginModule.ADVANCED_TOKEN_CONTEXT_ROOT);
		TokenLoginModule tokenModule = new TokenLoginModule();
		tokenModule.setContextRoot(TokenLoginModule.ADVANCED_TOKEN_CONTEXT_ROOT);
		tokenModule.setLoginUrl(TokenLoginModule.ADVANCED_TOKEN_CHECK_URL);
		tokenModule.setLtpaToken(Client.token(base, "bob", "bobpw"));
		// The cookie domain is taken here from a full URL, scheme included.
		tokenModule.setCookieDomainFromHost(base);
		tokenModule.setUserName("bob");
		LoginResult result = tokenModule.login(bob.manager, true);
		assertEquals(200, result.statusCode);
		context = (UserLoginContext) bob.await("LoginSuccess");
		assertEquals("bob", context.getUserName());
		assertEquals("bob", context.getUserEmailId()); // the loginId the server answered
		assertTrue(bob.manager.isLoggedIn());
		// a host name without a scheme gives the cookie domain too
		Client carole = client();
		// The token module is reused: only the token and the cookie domain change, and its user
		// name is still the one set for bob.
		carole.manager.connect(base, "carole", null, TokenLoginModule.ADVANCED_TOKEN_CONTEXT_ROOT);
		tokenModule.setLtpaToken(Client.token(base, "carole", "carolepw"));
		tokenModule.setCookieDomainFromHost("127.0.0.1");
		assertEquals(200, tokenModule.login(carole.manager, true).statusCode);
	}

	@Test
	public void logOut() throws Exception {
		Client alice = client();
		alice.manager.connect(base, "alice", "alicepw", "auth");
		alice.controller.login();
		alice.await("LoginSuccess");
		// The join starts the update poll that the logout then makes fail.
		alice.controller.join("lab", "", "Alice");
		alice.await("Joined");
		alice.manager.logout();
		// the token has ended: the update poll and any change are refused
		alice.await("SessionAccessUnauthorized");
		// Results collects the outcomes of an asynchronous call. next gives the first one, here
		// the server's 401 refusal.
		Client.Results results = new Client.Results();
		alice.controller.addListEntry("lab", "colors", "red", results);
		assertEquals("error 401", results.next());
	}
}
