package app.topic;

/**
 * Thrown when a topic operation fails
 */
public class TopicException extends Exception
{
	/**
	 * The message is passed through unchanged to Exception.
	 */
	public TopicException(String what)
		{super(what);}
}
