package macaddress;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.wire.VersionMessage;

/**
 * Static helpers: directories, checks of queue, topic and subscription names, name lists, the
 * queue mode setting and the protocol version check.
 */
public class FileUtil
{
	/**
	 * The protocol version spoken by this server (VersionMessage 2.0.0).
	 */
	public static final String PROTOCOL_VERSION = "02.00.00";

	/**
	 * Characters no name may hold: '$' separates the parts of internal names and swap keys, the
	 * others cannot stand in the swap file names.
	 */
	static final String RESERVED = "$/\\:*?\"<>|";

	/**
	 * Creates the directory and its parents if they are not there.
	 *
	 * @throws IOException if it cannot be created or a file of that name is in the way
	 */
	public static void createDirectory(String path) throws IOException
	{
		File dir = new File(path);
		if (dir.exists())
		{
			if (!dir.isDirectory())
				throw new IOException(path + " is not a directory");
			return;
		}
		// Checking isDirectory after a failed mkdirs accepts a directory made meanwhile by another
		// thread.
		if (!dir.mkdirs() && !dir.isDirectory())
			throw new IOException("unable to create directory " + path);
	}

	/**
	 * A name must not be empty, nor hold white space, control characters or any of $ / \ : * ? " &lt; &gt; |.
	 */
	public static void validateName(String name)
	{
		if (name == null || name.length() == 0)
			throw new IllegalArgumentException("name is empty");
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (Character.isWhitespace(c) || Character.isISOControl(c) || RESERVED.indexOf(c) != -1)
				throw new IllegalArgumentException("invalid character '" + c + "' in name: " + name);
		}
	}

	/**
	 * A queue name, optionally qualified by one @server part.
	 */
	public static void validateQueueName(String name)
	{
		validateName(name);
		int at = name.indexOf('@');
		// Allows "q@s"; rejects "@s", "q@" and "q@s@t".
		if (at != -1 && (at == 0 || at == name.length() - 1 || name.indexOf('@', at + 1) != -1))
			throw new IllegalArgumentException("invalid queue name: " + name);
	}

	/**
	 * The name of a queue to define on this server, not yet qualified by @server.
	 */
	public static void validateNewQueueName(String name)
	{
		validateName(name);
		if (name.indexOf('@') != -1)
			throw new IllegalArgumentException("invalid queue name: " + name);
	}

	/**
	 * A topic name: segments separated by '.', none empty; a segment may hold the wildcards * and ?.
	 */
	public static void validateTopicName(String name)
	{
		if (name == null || name.length() == 0)
			throw new IllegalArgumentException("topic name is empty");
		// The limit -1 keeps trailing empty strings, so "a." fails just as ".a" and "a..b" do.
		String[] segments = name.split("\\.", -1);
		for (int i = 0; i < segments.length; i++)
		{
			String segment = segments[i];
			if (segment.length() == 0)
				throw new IllegalArgumentException("empty segment in topic name: " + name);
			for (int j = 0; j < segment.length(); j++)
			{
				char c = segment.charAt(j);
				// '*' and '?' are in RESERVED, so they are let through before that test;
				// validateName would reject them.
				if (c != '*' && c != '?' && (Character.isWhitespace(c) || Character.isISOControl(c)
						|| RESERVED.indexOf(c) != -1))
					throw new IllegalArgumentException("invalid character '" + c + "' in topic name: " + name);
			}
		}
	}

	/**
	 * A configured topic definition (topics#topicdef), checked as a topic name.
	 */
	public static void validateTopic(String name)
	{
		validateTopicName(name);
	}

	public static void validateSubscriptionName(String name)
	{
		validateName(name);
	}

	/**
	 * @return the names of candidates that are not among the names, in the candidates' order
	 */
	public static List findUnmatched(String[] names, String[] candidates)
	{
		List result = new ArrayList();
		if (candidates == null)
			return result;
		for (int i = 0; i < candidates.length; i++)
		{
			boolean found = false;
			// A null names array matches nothing, so every candidate is returned; each candidate
			// is compared with every name.
			for (int j = 0; names != null && j < names.length && !found; j++)
				found = candidates[i].equals(names[j]);
			if (!found)
				result.add(candidates[i]);
		}
		return result;
	}

	/**
	 * @return the names separated by ", "
	 */
	public static String joinNames(String[] names)
	{
		StringBuffer b = new StringBuffer();
		for (int i = 0; names != null && i < names.length; i++)
		{
			// Null or empty names give "".
			if (i > 0)
				b.append(", ");
			b.append(names[i]);
		}
		return b.toString();
	}

	/**
	 * Maps a queue mode setting to a delivery mode: persistent gives 2, non_persistent 1, and
	 * no_change or anything else 0 (each message keeps its own mode).
	 */
	public static int parseMode(String mode)
	{
		if (mode == null)
			return 0;
		mode = mode.trim();
		// Trimmed and case-insensitive: " Persistent " gives 2.
		if (mode.equalsIgnoreCase("persistent"))
			return 2;
		if (mode.equalsIgnoreCase("non_persistent"))
			return 1;
		return 0;
	}

	/**
	 * @throws Exception if the peer speaks another protocol version
	 */
	public static void checkVersion(VersionMessage m) throws Exception
	{
		String version = m.toVersionString();
		// Exact string match: any other spelling, even of an equal number, is refused.
		if (!PROTOCOL_VERSION.equals(version))
			throw new Exception("unsupported protocol version " + version + ", expected " + PROTOCOL_VERSION);
	}
}
