/*
 * Stand-in: the user directory shared by the server stand-in and the IM client stand-in. Reads
 * users.txt from the class path, so both directories agree.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Users {

	public static class User {
		public final String loginId;
		public final String password;
		public final String dn;
		public final String displayName;
		public final String email;

		User(String[] fields) {
			loginId = fields[0];
			password = fields[1];
			dn = fields[2];
			displayName = fields[3];
			email = fields[4];
		}
	}

	private static List<User> users;

	public static synchronized List<User> all() {
		if (users == null) {
			List<User> read = new ArrayList<User>();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(
					Users.class.getResourceAsStream("/users.txt"), StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					if (!line.isBlank() && !line.startsWith("#")) {
						read.add(new User(line.split("\\|")));
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException("users.txt", e);
			}
			users = Collections.unmodifiableList(read);
		}
		return users;
	}

	/** The user with this login id, e-mail or contact id (ignoring case), or null. */
	public static User find(String name) {
		for (User user : all()) {
			if (user.loginId.equalsIgnoreCase(name) || user.email.equalsIgnoreCase(name)
					|| user.dn.equalsIgnoreCase(name)) {
				return user;
			}
		}
		return null;
	}
}
