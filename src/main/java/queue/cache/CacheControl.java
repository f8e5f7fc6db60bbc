/*
 * Exposes a named cache's size and age limits, current size, and hit and miss counts.
 */
package queue.cache;

public interface CacheControl {

    String getName();

    int getMaxSize();
    void setMaxSize(int maxSize);

    long getMaxAge();
    void setMaxAge(long maxAge);

    int getCurrentSize();

    long getHits();

    long getMisses();

}
