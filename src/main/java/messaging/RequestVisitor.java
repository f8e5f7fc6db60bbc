/*
 * The object that a request's accept method hands itself to for processing.
 */
package messaging;

public interface RequestVisitor {
    public void visit(PayloadRequest request);
}
