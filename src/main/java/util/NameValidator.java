package util;

/**
 * Checks the parts of a "<queue>@<server name>" name before the naming subsystem binds it.
 * A queue name takes letters, digits and . _ - $; a server name (a host name by default) takes
 * letters, digits and . _ -.
 */
public class NameValidator {
	public static void checkQueueName(String name) throws Exception {
		check(name, "._-$", "queue");
	}

	public static void checkServerName(String name) throws Exception {
		check(name, "._-", "server");
	}

	private static void check(String name, String allowed, String kind) throws Exception {
		// A whitespace-only name is reported as empty; spaces inside a longer name fail the
		// character check instead.
		if (name == null || name.trim().length() == 0)
			throw new Exception(" "+ kind+ " name is empty!");
		for (int n=0; n<name.length(); n++) {
			char c = name.charAt(n);
			// '@' is allowed in neither part, so a full name must be split before checking.
			// isLetterOrDigit also accepts non-ASCII letters and digits.
			if (!Character.isLetterOrDigit(c) && allowed.indexOf(c) == -1)
				throw new Exception(" invalid character '"+ c+ "' in "+ kind+ " name '"+ name+ "'!");
		}
	}
}
