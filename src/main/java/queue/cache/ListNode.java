/*
 * Ring node with public links, a value, and a timestamp field that the ring itself never sets.
 */
package queue.cache;

public class ListNode {
    public ListNode prev;
    public ListNode next;
    public Object value;
    public long timestamp;

    public ListNode(Object value, ListNode next, ListNode prev) {
        this.value = value;
        this.next = next;
        this.prev = prev;
    }

    /**
     * Bypasses this node but leaves its own links unchanged.
     */
    public void unlink() {
        prev.next = next;
        next.prev = prev;
    }

    public String toString() {
        return value.toString();
    }
}
