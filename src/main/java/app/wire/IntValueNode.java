/*
 * Carries one int after the inherited Reply data: write emits the superclass fields first and then
 * the value as four big-endian bytes, and read consumes them in that same order.
 */
package app.wire;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import messaging.Reply;

public class IntValueNode extends Reply
{
	int value = 0;

	public int getType()
	{
		return NodeFactory.NODE_TYPE_30;
	}

	public void write( DataOutputStream dos ) throws IOException
	{
		super.write( dos );
		dos.writeInt( value );
	}

	public void read( DataInput dis ) throws IOException
	{
		super.read( dis );
		value = dis.readInt();
	}

	public void setValue( int value )
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}
}
