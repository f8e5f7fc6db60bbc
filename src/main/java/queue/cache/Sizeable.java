package queue.cache;

import java.io.Serializable;

/**
 * An interface that should be implemented if a class wants
 * to supply it's deep object size.
 */
public interface Sizeable extends Serializable {

    /**
     * Returns the deep object size of the Class that
     * implements this Sizeable interface, including the object size.
     */
    int sizeOf();
}
