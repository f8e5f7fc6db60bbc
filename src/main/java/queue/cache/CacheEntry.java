package queue.cache;

/**
 * An entry in the cache. We are storing the key as a String and not
 * as an Object.
 *
 */
public final class CacheEntry {

   /**
    * The entry.
    */
   public Object value;

   /**
    * The size of the entry in bytes.
    */
   public int size;

   /**
    * The node holding the entry in the access (LRU) list.
    */
   public ListNode timeNode;

   /**
    * The node holding the entry in the time list.
    */
   public ListNode sizeNode;

   /**
    * Creates a new entry.
    *
    * @param value The value.
    * @param size The size of the object in bytes.
    */
   public CacheEntry(Object value, int size) {
      // MessageCache attaches both nodes after construction and sets them back to null on removal.
      this.value    = value;
      this.size     = size;
   }

}
