/*
 * Checked exception that carries only a text reason, passed to Exception.
 */
package app.cache;

public class CacheException extends Exception
{
	public CacheException(String reason)
	{
		super(reason);
	}

};
