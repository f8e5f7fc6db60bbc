package app.cache;

/**
 * Limit Exception class.
 */
public class LimitException extends Exception
{
	/**
	 * Thrown when an acquire would exceed a resource maximum.
	 */
	LimitException(String msg)
	{
		super(msg);
	}
}
