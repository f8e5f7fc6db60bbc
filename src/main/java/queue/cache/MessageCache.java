package queue.cache;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Message;

import flow.store.MessageSwap;
import flow.store.SwapKey;

/**
 * Implements a cache which caches only messages
 */
public class MessageCache implements CacheControl {

    /**
     * The map containing all cache entries for direct lookup.
     */
    private Map map;

    /**
     * The head of the access list for the LRU algorithm.
     */
    private LinkedRing lruList;

    /**
     * The head of the time list for the timeout algorithm.
     */
    private LinkedRing timeList;

    /**
     * The maximum size of the Cache.
     */
    private int maxSize;

    /**
     * Current size of the cache.
     */
    private int currentSize = 0;

    /**
     * The maximum age of an entry in milliseconds.
     */
    private long maxAge;

    MessageSwap store;

    /**
     * The number of times a lookup was successful.
     */
    private long hits;


    /**
     * The number of times a lookup was not successful.
     */
    private long misses = 0;

    /**
     * The name of this cache.
     */
    private String name;

    /**
     * Creates a new cache with the specified capacity
     * and maximum age for entries.
     *
     * @param size The maximum capacity of the Cache in bytes.
     */
    protected MessageCache(String name, int size, long maxAge,MessageSwap store) {
        this.name = name;
        this.maxSize = size;
        this.maxAge = maxAge;
        this.store = store;
        map = new HashMap(300); // starts to rehash at 75%
        lruList = new LinkedRing();
        timeList = new LinkedRing();
    }

    public String getName() {return name;}

    /**
     * remove runs first, so an old entry for the key never stays counted in currentSize.
     */
    public synchronized void put(Object key, Object value) {

        // Check for existing item
        remove(key);

        // Add the new item
        int size = sizeOf(value);
        SwapKey k = (SwapKey)key;
        // With maxSize 1000, a 901 byte value is not cached. A non-persistent one is written to
        // the store instead. If storing throws, control falls through and the value is cached
        // after all.
        if (size > maxSize*0.9) {
            // too large for the cache: keep it in the store only
            try {
                if (!(k.isPersistent()) && map.get(k.toString())==null) {
                    store.updateMessage(k,(Message)value);
                }
                return;
            } catch (Exception ex) {}
        }
        currentSize += size;
        CacheEntry cacheEntry = new CacheEntry(value, size);
        // We store the key as a String and not as an object.
        map.put(k.toString(),cacheEntry);
        // The following node will have a gc problem: We have to remove the
        // nodes manually, otherwise they will be left forever.
        cacheEntry.timeNode = lruList.addFirst(k.toString());
        // Each entry sits in two rings under its string key: lruList for access order and timeList
        // for insertion time. Removal must unlink both.
        ListNode n = timeList.addFirst(k.toString());
        n.timestamp = System.currentTimeMillis();
        cacheEntry.sizeNode = n;

        evict();
    }

    /**
     * Expiry runs before the lookup, so an aged entry is not returned as a hit.
     */
    public synchronized Object get(Object key) throws Exception {

        // Make room if necessary
        expire();

        // Get entry from hashmap
        SwapKey k = (SwapKey)key;
        CacheEntry entry = (CacheEntry)map.get(k.toString());
        if (entry == null) {
            misses++;
            // A miss is counted even if loading throws. A loaded message under 90% of maxSize is
            // cached, and a non-persistent one is then deleted from the store. A larger message is
            // returned uncached and stays in the store.
            Message m = store.loadMessage(k);
            int size = sizeOf(m);
            if (size < maxSize*0.9) {
                currentSize += size;
                CacheEntry cacheEntry = new CacheEntry(m, size);
// We store the key as a String and not as an object.
                map.put(k.toString(),cacheEntry);
// The following node will have a gc problem: We have to remove the
// nodes manually, otherwise they will be left forever.
                cacheEntry.timeNode = lruList.addFirst(k.toString());
                ListNode n = timeList.addFirst(k.toString());
                n.timestamp = System.currentTimeMillis();
                cacheEntry.sizeNode = n;
                evict();
                if (!k.isPersistent()) {
                    store.removeMessage(k);
                }
            }
            return m;
        }
        hits++;

        // Update access ring
        entry.timeNode.unlink();
        // The same node is reinserted, so entry.timeNode stays valid. Only the access order is
        // refreshed; maxAge still counts from when the entry was cached.
        lruList.addFirst(entry.timeNode);
        return entry.value;

    }

    public synchronized void remove(Object key) {

        // Check for existing item
        SwapKey k = (SwapKey) key;
        CacheEntry entry = (CacheEntry)map.get(k.toString());
        // An uncached non-persistent message may still be in the store, so it is deleted there.
        // Errors are ignored.
        if (entry == null) {
            try {
                if (!(k.isPersistent())) {
                    store.removeMessage(k);
                }
            } catch (Exception ex) {}
            return;
        }

        // Fix list pointers
        map.remove(k.toString());
        entry.timeNode.unlink();
        entry.sizeNode.unlink();
        entry.sizeNode = null;
        entry.timeNode = null;
        currentSize -= entry.size;
    }

    public synchronized void clear() {
        // Remove all entries
        Object keys[] = map.keySet().toArray();
        // Keys are turned back into SwapKey objects, so each remove also unlinks the nodes and
        // lowers currentSize.
        for (int i=0; i<keys.length;i++) remove(new SwapKey ((String)keys[i]));
        map.clear();
        lruList.clear();
        lruList = new LinkedRing();
        timeList.clear();
        timeList = new LinkedRing();
        currentSize = 0;
        hits = 0;
        misses = 0;
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public boolean containsKey(Object key) {
        SwapKey k = (SwapKey) key;
        return map.containsKey(k.toString());
    }

    /**
     * Returns the number of times a get() was successful.
     *
     * @return The number of times.
     */
    public long getHits() {
        return hits;
    }

    /**
     * Returns the number of times a get() was not successful.
     *
     * @return The number of times.
     */
    public long getMisses() {
        return misses;
    }

    public int getCurrentSize() {
        return currentSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        evict();
    }

    public long getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(long maxAge) {
        this.maxAge = maxAge;
    }

    /**
     * Returns the size of the given object in bytes.
     *
     * @param obj The object to measure.
     * @return The size of the object in bytes.
     */
    private  int sizeOf(Object obj) {
        // Some special cases first
        if (obj instanceof Sizeable) {
            return ((Sizeable)obj).sizeOf();
        }
        else {
            // Oh well, this is expensive :-(
            int size = 1;
            try {
                CountingOutputStream cs = new CountingOutputStream();
                ObjectOutputStream os = new ObjectOutputStream(cs);
                os.writeObject(obj);
                size = cs.getCount();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return size;
        }
    }


    /**
     * Utility class for sizeOf().
     */
    private static class CountingOutputStream extends OutputStream {
        int count = 0;

        public void write(int i) throws IOException {
            count ++;
        }

        public void write(byte[] bytes) throws IOException {
            count += bytes.length;
        }

        /**
         * Only the length argument is counted; the bytes themselves are discarded.
         */
        public void write(byte[] bytes, int i, int i1) {
            count += i1;
        }

        public int getCount() {return count;}
    }

    /**
     * Expire old entries.
     */
    private final void expire() {
        //check if expiration is turned on
        if (maxAge <= 0) return;

        // Check if we have to do this first
        ListNode lastNode = timeList.last();
        if (lastNode == null) return;

        long now = System.currentTimeMillis();
        // With maxAge 60000 and now at 100000, entries stamped before 40000 are removed. The tail
        // of timeList is the oldest entry.
        long oldestAllowed = now - maxAge;

        ListNode node = lastNode;
        while (oldestAllowed > node.timestamp) {
            remove(new SwapKey((String)node.value));
            // Get the new last.
            node = timeList.last();

            // Nothing left?
            if (node == null) {
                return;
            }

        }

    }

    /**
     * Evict oldest items.
     */
    private final void evict() {
        // With maxSize 1000, eviction starts at 970 and removes least recently used entries until
        // the size is 900 or less. Aged entries are expired first.
        if (currentSize < maxSize*0.97) return;
        expire();

        int lowWater = (int)(maxSize*0.9);

        while (currentSize > lowWater) {
            SwapKey k = new SwapKey((String)lruList.last().value);
            if (!k.isPersistent()) {
                try {
                    CacheEntry entry = (CacheEntry)map.get(k.toString());
                    store.updateMessage(k,(Message)entry.value);
                } catch (Exception ex) {}
            }
            remove (k);
        }
    }
}
