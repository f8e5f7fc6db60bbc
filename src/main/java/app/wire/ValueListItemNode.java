/*
 * A Reply with no fields of its own that reports type 52.
 */
package app.wire;

import messaging.Reply;

public class ValueListItemNode extends Reply
{
	public ValueListItemNode()
	{
		super();
	}

	public int getType()
	{
		return NodeFactory.NODE_TYPE_52;
	}
}
