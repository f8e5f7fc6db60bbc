package macaddress;

/**
 * Matches a text against a pattern in which '*' (or '%', as in the routing aliases "%@server")
 * stands for any run of characters (also none)
 * and '?' for exactly one character; other characters match themselves.
 */
public class WildcardMatcher
{
	public boolean matches(String text, String pattern)
	{
		int t = 0, p = 0;
		int starP = -1, starT = 0;
		while (t < text.length())
		{
			if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == text.charAt(t)))
			{
				t++;
				p++;
			}
			else if (p < pattern.length() && (pattern.charAt(p) == '*' || pattern.charAt(p) == '%'))
			{
				// Remember the last star; on a later mismatch it absorbs one more text character
				// and matching resumes after it, so "q1@server" matches "%@server".
				starP = p++;
				starT = t;
			}
			else if (starP != -1)
			{
				p = starP + 1;
				t = ++starT;
			}
			else
			{
				return false;
			}
		}
		// Stars left at the end match the empty rest, so "ab" matches "ab*".
		while (p < pattern.length() && (pattern.charAt(p) == '*' || pattern.charAt(p) == '%'))
			p++;
		return p == pattern.length();
	}

	/**
	 * The same as matches(text, pattern).
	 */
	public boolean match(String text, String pattern)
	{
		return matches(text, pattern);
	}
}
