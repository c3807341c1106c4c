/*
 * Stand-in: the servers this back end talks to, which cannot be had here, as one small HTTP server
 * on 127.0.0.1 (JDK com.sun.net.httpserver, JSON by json-simple):
 * - the application server's form login and LTPA token pages: POST {ctx}/j_security_check,
 *   GET {ctx}/token_check.jsp (token time to live in ms; ?format=json gives {"loginId"}),
 *   GET {ctx}/verify.jsp (?format=json gives {"loginId"}), POST {ctx}/ibm_security_logout;
 * - the mail server's login, POST /names.nsf?Login (Username, Password);
 * - the real-time collaboration (RTC) servlet: spaces holding lists and maps, joins and leaves,
 *   list/map/channel changes, one update queue per login (per token) and its long poll;
 * - the advanced server: GET {ctx}/search?mode=loginId&searchText=... from the users file, and the
 *   licence API /stadvancedapi/api/license/..., which always answers 403 (this stand-in never
 *   grants a licence);
 * - a reverse proxy (paths under the suffix given at start are served as the path after it) and a
 *   forward proxy (absolute-URI requests are served as their path).
 * Users come from users.txt (stubs.Users). {ctx} is any context root or none: these pages are
 * matched by the last segment of the path. A request without a live LtpaToken cookie answers 401,
 * except the two logins, the search and the licence API. State is real and lives in memory.
 * For tests, failPolls(status) makes every update poll (also one waiting now) answer that status
 * until failPolls(0) clears it.
 *
 * Start: java -cp <classes>:<json-simple jar> stubs.StubServer PORT [REVERSE_PROXY_SUFFIX]
 * (PORT 0 takes a free port; the port is printed).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class StubServer {

	private static final Logger logger = Logger.getLogger(StubServer.class.getName());

	/** How long an update poll waits for something to send before it answers empty. */
	public static final long POLL_WAIT_MS = 20000;
	/** The time to live a new token is announced with; tokens end only at logout. */
	public static final long TOKEN_TTL_MS = 2 * 60 * 60 * 1000;
	private static final long MIN_TTL_MS = 120000;

	private final HttpServer server;
	private final ExecutorService executor;
	private final String proxySuffix;
	private final SecureRandom random = new SecureRandom();

	/** Guards all state below; waiting polls wait on it. */
	private final Object lock = new Object();
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<String, Space> spaces = new HashMap<>();
	private int pollFailure = 0;
	private boolean stopped = false;

	/** One login: its token, its user and its update queue. */
	private static class Session {
		final String token;
		final Users.User user;
		final long issued = System.currentTimeMillis();
		final LinkedList<JSONObject> queue = new LinkedList<>();
		/** Raised to end the polls waiting now (endUpdate, leave, logout). */
		int pollGeneration = 0;

		Session(String token, Users.User user) {
			this.token = token;
			this.user = user;
		}
	}

	private static class Entry {
		final String value;
		final long time;

		Entry(String value, long time) {
			this.value = value;
			this.time = time;
		}
	}

	private static class Space {
		final String name;
		final String password;
		final Map<String, List<Entry>> lists = new LinkedHashMap<>();
		final Map<String, Map<String, Entry>> maps = new LinkedHashMap<>();
		final Set<Session> members = new LinkedHashSet<>();

		Space(String name, String password) {
			this.name = name;
			this.password = password;
		}
	}

	private static class Reply {
		final int status;
		final String body;
		final String contentType;
		final Map<String, String> headers = new LinkedHashMap<>();

		Reply(int status, String body, String contentType) {
			this.status = status;
			this.body = body;
			this.contentType = contentType;
		}

		static Reply text(int status, String body) {
			return new Reply(status, body, "text/plain; charset=UTF-8");
		}

		static Reply empty(int status) {
			return new Reply(status, "", "text/plain; charset=UTF-8");
		}

		static Reply json(Object json) {
			return new Reply(200, json.toString(), "application/json; charset=UTF-8");
		}
	}

	public StubServer(int port) throws IOException {
		this(port, null);
	}

	/**
	 * Binds 127.0.0.1:port (0 = a free port) at once; start() starts serving.
	 *
	 * @param reverseProxySuffix path prefix served as a reverse proxy, e.g. "/proxy", or null
	 */
	public StubServer(int port, String reverseProxySuffix) throws IOException {
		String suffix = reverseProxySuffix;
		if (suffix != null) {
			while (suffix.endsWith("/")) {
				suffix = suffix.substring(0, suffix.length() - 1);
			}
			if (suffix.isEmpty()) {
				suffix = null;
			} else if (!suffix.startsWith("/")) {
				suffix = "/" + suffix;
			}
		}
		this.proxySuffix = suffix;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		executor = Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "StubServer");
			thread.setDaemon(true);
			return thread;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		synchronized (lock) {
			stopped = true;
			lock.notifyAll();
		}
		server.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Every update poll, also those waiting now, answers this status; 0 clears it. */
	public void failPolls(int status) {
		synchronized (lock) {
			pollFailure = status;
			lock.notifyAll();
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		StubServer stub = new StubServer(port, args.length > 1 ? args[1] : null);
		stub.start();
		System.out.println("Server stand-in listening on http://127.0.0.1:" + stub.getPort()
				+ (stub.proxySuffix != null ? ", reverse proxy suffix " + stub.proxySuffix : ""));
	}

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			// An absolute-form request line (forward proxy) gives an absolute URI here; its path is
			// served the same way.
			String path = exchange.getRequestURI().getRawPath();
			if (path == null || path.isEmpty()) {
				path = "/";
			}
			if (proxySuffix != null && (path.equals(proxySuffix) || path.startsWith(proxySuffix + "/"))) {
				path = path.substring(proxySuffix.length());
			}
			List<String[]> params = new ArrayList<>();
			// query before body, as a servlet container presents them
			addParams(params, exchange.getRequestURI().getRawQuery());
			String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			if (contentType != null && contentType.contains("x-www-form-urlencoded")) {
				addParams(params, body);
			}
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(exchange.getRequestMethod() + " " + path);
			}
			reply = route(exchange.getRequestMethod().toUpperCase(), path, params, exchange);
		} catch (RuntimeException e) {
			logger.log(Level.WARNING, "request failed", e);
			reply = Reply.text(500, String.valueOf(e));
		}
		byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", reply.contentType);
		for (Map.Entry<String, String> header : reply.headers.entrySet()) {
			exchange.getResponseHeaders().add(header.getKey(), header.getValue());
		}
		exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@SuppressWarnings("unchecked")
	private Reply route(String verb, String path, List<String[]> params, HttpExchange exchange) {
		List<String> segments = new ArrayList<>();
		for (String segment : path.split("/")) {
			if (!segment.isEmpty()) {
				segments.add(decode(segment));
			}
		}
		int count = segments.size();
		String last = count > 0 ? segments.get(count - 1) : "";

		if (count >= 3 && segments.get(0).equals("stadvancedapi") && segments.get(1).equals("api")
				&& segments.get(2).equals("license")) {
			return Reply.text(403, "not licensed");
		}
		if (last.equals("j_security_check") && verb.equals("POST")) {
			return login(param(params, "j_username"), param(params, "j_password"), null);
		}
		if (last.equals("names.nsf") && param(params, "Login") != null && verb.equals("POST")) {
			return login(param(params, "Username"), param(params, "Password"), param(params, "RedirectTo"));
		}
		if (last.equals("search") && verb.equals("GET")) {
			return search(param(params, "mode"), param(params, "searchText"));
		}

		synchronized (lock) {
			boolean rtc = count >= 2 && segments.get(0).equals("rtc");
			boolean tokenPage = last.equals("token_check.jsp") || last.equals("verify.jsp")
					|| last.equals("ibm_security_logout");
			if (!rtc && !tokenPage) {
				return Reply.text(404, "not found: " + path);
			}
			Session session = liveSession(exchange);
			if (session == null) {
				return Reply.text(401, "no live LtpaToken");
			}
			if (last.equals("ibm_security_logout")) {
				return logout(session);
			}
			if (tokenPage) {
				JSONObject json = new JSONObject();
				json.put("loginId", session.user.loginId);
				if ("json".equals(param(params, "format"))) {
					return Reply.json(json);
				}
				if (last.equals("verify.jsp")) {
					return Reply.text(200, session.user.loginId);
				}
				long ttl = Math.max(MIN_TTL_MS, session.issued + TOKEN_TTL_MS - System.currentTimeMillis());
				return Reply.text(200, Long.toString(ttl));
			}
			String kind = segments.get(1);
			if (kind.equals("RTCServlet")) {
				if (count == 2 && verb.equals("GET")) {
					return poll(session);
				}
				if (count == 4 && segments.get(3).equals("user")) {
					return joinOrLeave(session, segments.get(2), verb, params);
				}
				if (count == 4 && segments.get(3).equals("endUpdate")) {
					session.pollGeneration++;
					lock.notifyAll();
					return Reply.empty(200);
				}
			} else if (count == 4 && (kind.equals("list") || kind.equals("map") || kind.equals("channel"))) {
				return change(session, kind, segments.get(2), segments.get(3), verb, params);
			}
			return Reply.text(404, "not found: " + path);
		}
	}

	private Reply login(String name, String password, String redirectTo) {
		Users.User user = name == null ? null : Users.find(name);
		if (user == null || !user.password.equals(password)) {
			return Reply.text(200, "Login failed: unknown user name or wrong password.");
		}
		byte[] bytes = new byte[30];
		random.nextBytes(bytes);
		// The token is 30 random bytes in base64 that serve only as a key into this server's
		// session map, unlike a real LTPA token, which is an encrypted and signed value carrying
		// the user and an expiry. A client cannot read the user or the expiry out of this token.
		String token = Base64.getEncoder().encodeToString(bytes);
		synchronized (lock) {
			sessions.put(token, new Session(token, user));
		}
		Reply reply = Reply.empty(302);
		reply.headers.put("Set-Cookie", "LtpaToken=" + token + "; Path=/");
		reply.headers.put("Location", redirectTo != null ? redirectTo : "/");
		return reply;
	}

	private Reply logout(Session session) {
		sessions.remove(session.token);
		for (Space space : spaces.values()) {
			space.members.remove(session);
		}
		session.pollGeneration++;
		lock.notifyAll();
		Reply reply = Reply.empty(200);
		reply.headers.put("Set-Cookie", "LtpaToken=; Path=/; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
		return reply;
	}

	@SuppressWarnings("unchecked")
	private Reply search(String mode, String searchText) {
		if (!"loginId".equals(mode) || searchText == null) {
			return Reply.text(400, "mode=loginId and searchText are needed");
		}
		JSONArray content = new JSONArray();
		Users.User user = Users.find(searchText);
		if (user != null) {
			JSONObject entry = new JSONObject();
			entry.put("externalName", user.dn);
			entry.put("principalName", user.loginId);
			entry.put("displayName", user.displayName);
			entry.put("email", user.email);
			content.add(entry);
		}
		JSONObject json = new JSONObject();
		json.put("content", content);
		return Reply.json(json);
	}

	/** Answers at once with the queued updates, else waits for some, an end, or the time out. */
	@SuppressWarnings("unchecked")
	private Reply poll(Session session) {
		int generation = session.pollGeneration;
		long deadline = System.currentTimeMillis() + POLL_WAIT_MS;
		while (session.queue.isEmpty() && pollFailure == 0 && !stopped
				&& session.pollGeneration == generation) {
			long remaining = deadline - System.currentTimeMillis();
			if (remaining <= 0) {
				break;
			}
			try {
				lock.wait(remaining);
			} catch (InterruptedException e) {
				break;
			}
		}
		if (pollFailure != 0) {
			return Reply.text(pollFailure, "update poll failed");
		}
		if (session.queue.isEmpty()) {
			return Reply.empty(200);
		}
		JSONArray updates = new JSONArray();
		updates.addAll(session.queue);
		session.queue.clear();
		JSONObject json = new JSONObject();
		json.put("update", updates);
		return Reply.json(json);
	}

	private Reply joinOrLeave(Session session, String spaceName, String verb, List<String[]> params) {
		String method = method(verb, params);
		Space space = spaces.get(spaceName);
		if ("put".equals(method)) {
			String password = param(params, "password");
			if (password == null) {
				password = "";
			}
			String userInfo = param(params, "userInfo");
			if (userInfo != null) {
				try {
					new JSONParser().parse(userInfo);
				} catch (ParseException e) {
					return Reply.text(400, "userInfo is no JSON");
				}
			}
			if (space == null) {
				space = new Space(spaceName, password);
				spaces.put(spaceName, space);
			} else if (!space.password.equals(password)) {
				return Reply.text(409, "wrong space password");
			}
			if (space.members.add(session)) {
				for (Map.Entry<String, List<Entry>> list : space.lists.entrySet()) {
					for (Entry entry : list.getValue()) {
						session.queue.add(operation(space, list.getKey(), "list", "add", "", entry.value, entry.time));
					}
				}
				for (Map.Entry<String, Map<String, Entry>> map : space.maps.entrySet()) {
					for (Map.Entry<String, Entry> entry : map.getValue().entrySet()) {
						session.queue.add(operation(space, map.getKey(), "map", "change", entry.getKey(),
								entry.getValue().value, entry.getValue().time));
					}
				}
				lock.notifyAll();
			}
			return Reply.empty(200);
		}
		if ("delete".equals(method)) {
			if (space == null) {
				return Reply.text(404, "no such space");
			}
			space.members.remove(session);
			session.queue.removeIf(update -> spaceName.equals(update.get("sid")));
			session.pollGeneration++;
			lock.notifyAll();
			return Reply.empty(200);
		}
		return Reply.text(400, "method put or delete is needed");
	}

	private Reply change(Session session, String type, String spaceName, String container, String verb,
			List<String[]> params) {
		Space space = spaces.get(spaceName);
		if (space == null) {
			return Reply.text(404, "no such space");
		}
		String password = param(params, "password");
		if (password != null && !space.password.equals(password)) {
			return Reply.text(409, "wrong space password");
		}
		if (!space.members.contains(session)) {
			return Reply.text(403, "not joined to the space");
		}
		String method = method(verb, params);
		List<String> values = params(params, "value");
		List<String> keys = params(params, "key");
		long now = System.currentTimeMillis();
		List<JSONObject> operations = new ArrayList<>();

		if (type.equals("list") && values.size() > 0 && ("put".equals(method) || "delete".equals(method))) {
			List<Entry> list = space.lists.computeIfAbsent(container, name -> new ArrayList<>());
			for (String value : values) {
				if ("put".equals(method)) {
					list.add(new Entry(value, now));
					operations.add(operation(space, container, type, "add", "", value, now));
				} else if (list.removeIf(entry -> entry.value.equals(value))) {
					operations.add(operation(space, container, type, "remove", "", value, now));
				}
			}
		} else if (type.equals("map") && "put".equals(method) && keys.size() > 0 && keys.size() == values.size()) {
			Map<String, Entry> map = space.maps.computeIfAbsent(container, name -> new LinkedHashMap<>());
			for (int i = 0; i < keys.size(); i++) {
				map.put(keys.get(i), new Entry(values.get(i), now));
				operations.add(operation(space, container, type, "change", keys.get(i), values.get(i), now));
			}
		} else if (type.equals("map") && "delete".equals(method)) {
			Map<String, Entry> map = space.maps.get(container);
			String prefix = param(params, "keyPrefix");
			if (map != null) {
				Iterator<Map.Entry<String, Entry>> iterator = map.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, Entry> entry = iterator.next();
					boolean hit = keys.size() > 0 ? keys.contains(entry.getKey())
							: prefix == null || entry.getKey().startsWith(prefix + ".");
					if (hit) {
						iterator.remove();
						operations.add(operation(space, container, type, "remove", entry.getKey(),
								entry.getValue().value, now));
					}
				}
				if (map.isEmpty() && keys.isEmpty() && prefix == null) {
					space.maps.remove(container);
				}
			}
		} else if (type.equals("channel") && "put".equals(method) && values.size() > 0) {
			for (String value : values) {
				operations.add(operation(space, container, type, "add", "", value, now));
			}
		} else {
			return Reply.text(400, "bad " + type + " request");
		}
		for (Session member : space.members) {
			member.queue.addAll(operations);
		}
		lock.notifyAll();
		return Reply.empty(200);
	}

	@SuppressWarnings("unchecked")
	private static JSONObject operation(Space space, String container, String type, String op, String key,
			String value, long time) {
		JSONObject operation = new JSONObject();
		operation.put("sid", space.name);
		operation.put("cn", container);
		operation.put("type", type);
		operation.put("op", op);
		operation.put("key", key);
		operation.put("value", value);
		operation.put("time", time);
		return operation;
	}

	/** The session of the first live LtpaToken (or LtpaToken2) cookie, or null. */
	private Session liveSession(HttpExchange exchange) {
		List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
		if (cookieHeaders == null) {
			return null;
		}
		Session second = null;
		for (String header : cookieHeaders) {
			for (String cookie : header.split("[;,]")) {
				int equals = cookie.indexOf('=');
				if (equals < 0) {
					continue;
				}
				String name = cookie.substring(0, equals).trim();
				String value = cookie.substring(equals + 1).trim();
				if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1, value.length() - 1);
				}
				Session session = sessions.get(value);
				if (session != null && name.equals("LtpaToken")) {
					return session;
				} else if (session != null && name.equals("LtpaToken2") && second == null) {
					second = session;
				}
			}
		}
		return second;
	}

	private static String method(String verb, List<String[]> params) {
		String method = param(params, "method");
		if (method == null && (verb.equals("PUT") || verb.equals("DELETE"))) {
			method = verb;
		}
		return method == null ? null : method.toLowerCase();
	}

	private static String param(List<String[]> params, String name) {
		for (String[] pair : params) {
			if (pair[0].equals(name)) {
				return pair[1];
			}
		}
		return null;
	}

	private static List<String> params(List<String[]> params, String name) {
		List<String> values = new ArrayList<>();
		for (String[] pair : params) {
			if (pair[0].equals(name)) {
				values.add(pair[1]);
			}
		}
		return values;
	}

	private static void addParams(List<String[]> params, String encoded) {
		if (encoded == null || encoded.isEmpty()) {
			return;
		}
		for (String pair : encoded.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int equals = pair.indexOf('=');
			String name = equals < 0 ? pair : pair.substring(0, equals);
			String value = equals < 0 ? "" : pair.substring(equals + 1);
			params.add(new String[] { URLDecoder.decode(name, StandardCharsets.UTF_8),
					URLDecoder.decode(value, StandardCharsets.UTF_8) });
		}
	}

	/** A path segment: %XX decoded, a '+' kept. */
	private static String decode(String segment) {
		return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}
}
