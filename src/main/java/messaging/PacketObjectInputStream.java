package messaging;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;

/**
 * Reads the serialized objects that packets carry from a peer: keys and hashes (numbers, strings,
 * byte arrays) and exceptions. Any other class in the stream is refused before it is built.
 */
public class PacketObjectInputStream extends ObjectInputStream {
    public PacketObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        Class type = super.resolveClass(desc);
        Class base = type;
        while(base.isArray()) {
            base = base.getComponentType();
        }
        if(base.isPrimitive() || base == String.class || base == Boolean.class
                || (Number.class.isAssignableFrom(base) && base.getName().startsWith("java.lang."))
                || Throwable.class.isAssignableFrom(base) || base == StackTraceElement.class
                || base == ArrayList.class || base.getName().startsWith("java.util.Collections$")) {
            return type;
        }
        throw new InvalidClassException(desc.getName(), "not allowed in a packet");
    }
}
