/*
 * Pairs a message id with a user name; toString returns the id, which createPrincipal builds from
 * a running counter.
 */
package app.cache;

/**
 * Credential Principal class.
 */
public class Principal
{
	//members
	String messageId;
	String user;
	
	protected Principal(String messageId, String user)
	{
		this.messageId = messageId;
		this.user = user;
	}
	
	protected String getMessageId(){
		return messageId;
	}

	public String getUser()
	{
		return user;
	}

	/**
	 * Returns string representation.
	 */
	public String toString()
	{
		return messageId;
	}
}
