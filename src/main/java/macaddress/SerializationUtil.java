/*
 * Copies an object by serializing it into a byte array and deserializing a new object graph from
 * those bytes.
 */
package macaddress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Deep copies of serializable objects, so an ObjectMessage keeps a snapshot of its body.
 */
public class SerializationUtil
{
	/**
	 * Fails with an IOException if anything reached from the object cannot be serialized; closing
	 * the output stream first flushes every byte into the array.
	 */
	public static Serializable copy(Serializable object) throws IOException, ClassNotFoundException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bout);
		out.writeObject(object);
		out.close();

		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bout.toByteArray()));
		Serializable result = (Serializable) in.readObject();
		in.close();
		return result;
	}
}
