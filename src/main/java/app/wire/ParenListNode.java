/*
 * A Request that reports type 47. Its allocated reply is a ReleaseReply (type 48), and accept
 * casts the visitor to reach MessageVisitor.visit.
 */
package app.wire;

import messaging.Reply;
import messaging.Request;
import messaging.RequestVisitor;

public class ParenListNode extends Request
{
	public ParenListNode( int id )
	{
		super( id, true );
	}

	public int getType()
	{
		return NodeFactory.NODE_TYPE_47;
	}

	protected Reply allocateReply()
	{
		return new ReleaseReply();
	}

	/**
	 * Throws ClassCastException unless the visitor is a MessageVisitor.
	 */
	public void accept( RequestVisitor visitor )
	{
		((MessageVisitor)visitor).visit( this );
	}
}
