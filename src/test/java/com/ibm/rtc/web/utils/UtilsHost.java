package com.ibm.rtc.web.utils;

import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.servicehub.ServiceHub;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;

import stubs.StubServer;

/**
 * The host's part for the utils tests: one server stand-in (reverse proxy suffix /proxy) for the
 * whole run, the plug-in started, the IM client stand-in signed in as alice, and the connection
 * properties as the host hands them to HTTPUtils. HTTPUtils keeps its base URLs from their first
 * use on: the host's first connection is the direct one.
 */
class UtilsHost {

	static final String CTX = "stadvanced";
	/** Nothing listens here. */
	static final String NOWHERE = "127.0.0.1:9";
	static StubServer server;
	static String host;
	static CommunityInternal community;

	/**
	 * Synchronized together with the null check, so concurrent callers still set everything up
	 * once.
	 */
	static synchronized void start() throws Exception {
		if (server == null) {
			// Port 0 takes any free port; host is then built from the port the server really got.
			server = new StubServer(0, "/proxy");
			server.start();
			host = "127.0.0.1:" + server.getPort();
			new Activator().start(null);
			// login runs before startClient and needs host, so host has to be set above.
			community = ServiceHub.startClient(host, "alice", "alicepw", login("alice", "alicepw"));
			// These three steps must come before any test sets other properties: the base URLs are
			// kept from this first use on.
			HTTPUtils.setConnectionProperties(direct("alice", "alicepw"));
			HTTPUtils.getBrowserBaseUrl();
			HTTPUtils.getAdvancedServerBaseUrl();
		}
	}

	/** A direct connection to the server stand-in with user name and password. */
	static Map direct(String user, String password) {
		return direct(host, user, password);
	}

	static Map direct(String serverHostPort, String user, String password) {
		Map properties = new HashMap();
		// Expects "host:port"; without a colon hostPort[1] throws ArrayIndexOutOfBoundsException.
		String[] hostPort = serverHostPort.split(":");
		properties.put("sametimeAdvancedServerName", hostPort[0]);
		properties.put("sametimeAdvancedServerPort", hostPort[1]);
		properties.put("broadcastUserName", user);
		properties.put("broadcastPassword", password);
		properties.put(HTTPConnectivityConstants.AUTHENTICATION_CONTEXT, CTX);
		return properties;
	}

	/** The same with an LTPA token of the user instead of the password. */
	static Map withToken(Map properties, String token) {
		// Changes the given map and returns it, as viaReverseProxy and viaForwardProxy do, so the
		// calls chain: withToken(direct(...), token).
		properties.remove("broadcastPassword");
		properties.put("sametimeServerToken", token);
		properties.put("loginAuthUrl", "verify.jsp");
		return properties;
	}

	static Map viaReverseProxy(Map properties, String proxyHostPort) {
		properties.put("advancedServerConnectionType", Integer.valueOf(1));
		properties.put("reverseProxyBaseURL", "http://" + proxyHostPort + "/proxy");
		return properties;
	}

	static Map viaForwardProxy(Map properties) {
		properties.put("useHttpProxy", Boolean.TRUE);
		properties.put("proxyHost", "127.0.0.1");
		// The forward proxy is the server's own port, so proxied requests still reach the same
		// server.
		properties.put("proxyPort", String.valueOf(server.getPort()));
		return properties;
	}

	/** A fresh session with these properties, logged in by getHttpRtcController. */
	static void session(Map properties) {
		// The old session ends before the new properties are set.
		HTTPUtils.stopRtcDispatchers();
		HTTPUtils.setConnectionProperties(properties);
		HTTPUtils.getHttpRtcController();
	}

	/** A live LTPA token of the user, from the server's names.nsf login (as the client has one). */
	static String login(String user, String password) throws IOException {
		HttpURLConnection connection = open("/names.nsf?Login", null);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.getOutputStream().write(("Username=" + user + "&Password=" + password).getBytes());
		// The request is sent here. "LtpaToken=abc; Path=/" gives "abc"; a null cookie, as from a
		// failed login, gives null.
		String cookie = connection.getHeaderField("Set-Cookie");
		return cookie == null ? null : cookie.substring("LtpaToken=".length(), cookie.indexOf(';'));
	}

	/** Whose token this is, as the server stand-in sees it, or null when it is not live. */
	static String tokenOwner(String token) throws IOException {
		HttpURLConnection connection = open("/" + CTX + "/token_check.jsp?format=json", token);
		// Any other status, including a redirect, means the token is not live.
		if (connection.getResponseCode() != 200) {
			return null;
		}
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static HttpURLConnection open(String path, String token) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host + path).openConnection();
		// Redirects are not followed, so the Set-Cookie and the status code are those of the first
		// response.
		connection.setInstanceFollowRedirects(false);
		if (token != null) {
			connection.setRequestProperty("Cookie", "LtpaToken=" + token);
		}
		return connection;
	}

	/** Runs the display (made on this thread) until the condition holds, at most ten seconds. */
	static boolean pump(BooleanSupplier condition) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				// With nothing queued, the 20 ms timer wakes sleep so the condition and the
				// deadline are checked again even if no event comes.
				display.timerExec(20, () -> { });
				display.sleep();
			}
		}
		// Checked once more so a condition met on the last pass counts; after ten seconds this
		// returns false instead of throwing.
		return condition.getAsBoolean();
	}

	/** Runs the display's pending work for this long. */
	static void pumpFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		// The condition depends only on time, so this always runs the full time, but never past
		// pump's ten seconds.
		pump(() -> System.currentTimeMillis() >= end);
	}
}
