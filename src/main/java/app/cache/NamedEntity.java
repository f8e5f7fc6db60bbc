/*
 * Stores a name given by a subclass constructor and returns it.
 */
package app.cache;

public class NamedEntity
{
	//members
	String name;

	protected NamedEntity(String name)
	{
		this.name = name;
	}
	
	public String getName()
	{
		return name;
	}
}
