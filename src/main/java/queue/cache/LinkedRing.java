/*
 * Circular doubly linked list built around one sentinel node, so inserting or unlinking never
 * meets a null neighbour; first and last return null when only the sentinel remains.
 */
package queue.cache;

public class LinkedRing {

    private ListNode head = new ListNode("head", null, null);

    public LinkedRing() {
        head.next = head.prev = head;
    }

    public ListNode first() {
        ListNode first = head.next;

        if (first == head) {    // empty
            return null;
        }
        return first;
    }

    public ListNode last() {
        ListNode last = head.prev;
        if (last == head) {     // empty
            return null;
        }
        return last;
    }

    public ListNode addFirst(Object o) {
        ListNode ln = null;
        // A node passed in is relinked itself rather than wrapped, so a caller can move a node to
        // the front; it must be unlinked first, or its old neighbours still point at it.
        if (o instanceof ListNode) {
            ln = (ListNode)o;
            ln.next = head.next;
            ln.prev = head;
            ln.prev.next = ln;
            ln.next.prev = ln;
        }
        else {
            ln = new ListNode(o, head.next, head);
            ln.prev.next = ln;
            ln.next.prev = ln;
        }
        return ln;
    }
    
    public ListNode addLast(Object o) {
        ListNode ln = new ListNode(o, head, head.prev);
        ln.prev.next = ln;
        ln.next.prev = ln;
        return ln;
    }

    public void clear() {
        ListNode last = last();
        // Nodes are unlinked from the tail until last finds only the sentinel; removed nodes keep
        // their stale prev and next references.
        while (last != null) {
            last.unlink();
            last = last();
        }
        head.next = head.prev = head;
    }

    public String toString() {
        ListNode cur = head.next;
        StringBuffer result = new StringBuffer();

        while (cur != head) {
            result.append(cur.toString()).append(", ");
            cur = cur.next;
        }
        return result.toString();
    }
 
}
