/*
 * A Request that reports type 51, which NodeFactory builds for that code. Its allocated reply is a
 * ValueListItemNode (type 52), and accept routes it to MessageVisitor.visit.
 */
package app.wire;

import messaging.Reply;
import messaging.Request;
import messaging.RequestVisitor;

public class ValueListNode extends Request
{
	public ValueListNode( int id )
	{
		super( id, true );
	}

	public int getType()
	{
		return NodeFactory.NODE_TYPE_51;
	}

	protected Reply allocateReply()
	{
		return new ValueListItemNode();
	}

	/**
	 * Throws ClassCastException unless the visitor is a MessageVisitor.
	 */
	public void accept( RequestVisitor visitor )
	{
		((MessageVisitor)visitor).visit( this );
	}
}
