package expr;

import java.util.Hashtable;
import java.util.Stack;

/**
 *  Base class that defines methods that all part-taking nodes have. It implements
 *  the Node2 interface. 
 */
public class BaseNode implements Node2 {
    /**
     *  Parent.
     */
    protected Node2 parent;
    /**
     *  Array of Children.
     */
    protected Node2[] children;
    /**
     *  Node type.
     */
    protected int type;
    /**
     *  The parser that created this node.
     */
    protected SqlParser parser;
    /**
     *  The class name of the null boolean value.
     */
    protected final String nullBooleanClass = "expr.NullBooleanValue";

    /**
     *  The constructor that only sets the node type.
     *  @param t the type of this expression node
     */
    public BaseNode(int t) {
        // Index into NodeTypes.nodeNames; toString() depends on this being in range.
        type = t;
    }
    /**
     *  The constructor that sets the parser object and the node type
     *  @param p the expression parser that created this node
     *  @param t the type of this expression node
     */
    public BaseNode(SqlParser p, int t) {
        this(t);
        parser = p;
    }
    /**
     *  Traces the text representation of this node and its children.
     *  @param indent whitespace left indentation for formatting the dump tree
     */
    public void dump(String indent) {
        // Children are dumped with one extra space of indent per level of depth.
        Trace.trace(prefixed(indent));
        if (children == null)
            return;
        for (int i = 0; i < children.length; i++) {
            // The cast requires every child to be a BaseNode. Null slots left by addChild are
            // skipped.
            BaseNode c = (BaseNode) children[i];
            if (c != null)
                c.dump(indent + " ");
        }
    }
    /**
     *  Returns the text representation of a node.
     *  @param fieldHash4IM the field name field value pair
     */
    public String render(Hashtable fieldHash4IM) {
        // Returns null unless a subclass overrides it.
        return null;
    }
    /**
     *  Interprets this node given a stack and a data record.
     *  @param stack the stack
     *  @param pmt a hashtable of runtime values
     */
    public void interpret(Stack stack, Hashtable pmt) {
    }
    /**
     *  Adds a child node at an index.
     *@param c child Node
     *@param cc index of the child node
     */
    public void addChild(Node2 c, int cc) {
        // The array grows to exactly cc + 1. Adding index 3 to an empty node gives length 4, with
        // slots 0 to 2 null.
        if (children == null) {
            children = new Node2[cc + 1];
        } else if (cc >= children.length) {
            Node2[] tmp = new Node2[cc + 1];
            // Existing children keep their slots. Adding at an index already filled replaces that
            // child.
            System.arraycopy(children, 0, tmp, 0, children.length);
            children = tmp;
        }
        children[cc] = c;
    }
    /**
     *  Closes a node.
     */
    public void close() {
    }
    /**
     *  Returns a child of this node givn its index.
     *  @param i index of the child node
     */
    public Node2 getChild(int i) {
        // Throws NullPointerException when no child was ever added, and
        // ArrayIndexOutOfBoundsException past the array's length.
        return children[i];
    }
    /**
     *  Returns the number of children of this node.
     */
    public int getChildCount() {
        // Counts array slots, including null gaps, not the children actually set.
        return (children != null ? children.length : 0);
    }
    /**
     *  Returns the parent.
     */
    public Node2 getParent() {
        return parent;
    }
    /**
     *  Opens a node.
     */
    public void open() {
    }
    /**
     *  Sets the parent.
     *  @param n the parent node
     */
    public void setParent(Node2 n) {
        parent = n;
    }
    /**
     *  Returns this node string representation.
     */
    public String toString() {
        return NodeTypes.nodeNames[type];
    }
    /**
     *  Returns a copy of this node's text representation
     *  @param s whitespace prefix denoting the indentation level
     */
    public String prefixed(String s) {
        return s + toString();
    }
}
