package expr;

import java.util.Stack;

/**
 * NodeScope encapsulates the node stack used while building the parse tree.
 * Nodes are pushed onto the node stack.  When a scope is opened, the
 * current node count is recorded on a separate "mark" stack.
 * When a scope is closed, the node stack elements between the top and the
 * top marker are popped, and made children of the closed node.
 */
class NodeScope
{
    private boolean nodeCreated;
    private Stack nodes = new Stack();
    private Stack marks = new Stack();

    private int nodeCount = 0;      // number of elements on the node stack.
    private int markCount = 0;      // node count at the current mark.

    /**
     * Close the scope and close the node.
     *
     * @param n the node being closed.
     * @param num the number of children which need to be popped from the
     * 		  stack.
     */
    void closeScope(Node2 n, int num)
    {
        // Restores the enclosing scope's mark before the children are popped, so popNode does not
        // unwind past it.
        markCount = ((Integer)marks.pop()).intValue();

        while (num-- > 0)
        {
            Node2 c = popNode();   // c is child
            c.setParent(n);
            // Children are popped in reverse, so counting num down puts them back in source order,
            // e.g. three children land at indexes 2, 1, 0.
            n.addChild(c, num);
        }

        n.close();
        pushNode(n);
        nodeCreated = true;
    }

    /**
     * Make a scope and "open" the node.
     *
     * @param n the scope is associated with this node.
     */
    void pushScope(Node2 n)
    {
        marks.push(new Integer (markCount));
        markCount = nodeCount;
        n.open();
    }

    /**
     * Close the scope and, if requested, close the node with all nodes
     * pushed since the mark as its children.
     *
     * @param n the scope is associated with this node.
     * @param b it true closes the node
     */
    void concludeScope(Node2 n, boolean b)
    {
        if (b)
        {
            // The arity must be read before the mark is popped, since popping changes markCount.
            int nn = nodeArity();
            markCount = ((Integer)marks.pop()).intValue();

            while (nn-- > 0)
            {
                Node2 c = popNode();   // c is child
                c.setParent(n);
                n.addChild(c, nn);
            }

            n.close();
            pushNode(n);
            nodeCreated = true;
        }
        else
        {
            markCount = ((Integer)marks.pop()).intValue();
            // No node is built; nodes pushed inside this scope stay on the stack for the enclosing
            // scope.
            nodeCreated = false;
        }
    }

    /**
     * Un-wind the stack back to the last mark.
     *
     * @param n the scope is associated with this node.
     */
    void popScope(Node2 n)
    {
        // Discards partially built nodes, for example after a failed parse branch.
        while (nodeCount > markCount)
            popNode();

        markCount = ((Integer)marks.pop()).intValue();
    }

    /**
     * Returns whether the last concluded scope created a node.
     */
    boolean isNodeCreated()
    {
        return nodeCreated;
    }

    /**
     * Returns number of children already on the stack.
     *
     * @return number of children already on the stack.
     */
    int nodeArity()
    {
        return nodeCount - markCount;
    }

    /**
     * Clears the stack.
     */
    void reset()
    {
        nodes.removeAllElements();
        marks.removeAllElements();
        nodeCount = 0;
        markCount = 0;
    }

    /**
     * Returns the root node of the AST.  It only makes sense to call
     * this after a successful parse.
     *
     * @return the root node of the AST.
     */
    Node2 rootNode ()
    {
        // The root is the bottom element; this throws if the stack is empty.
        return (Node2) nodes.elementAt(0);
    }

    /**
     * Pushes a node onto the stack.
     *
     * @param n pushes node on the stack.
     */
    void pushNode(Node2 n)
    {
        nodes.push(n);
        ++nodeCount;
    }

    /**
     * Returns the node on the stack without popping it.
     *
     * @return the node on the stack without popping it.
     */
    Node2 peekNode()
    {
        return (Node2) nodes.peek();
    }

    /**
     * This is how children get taken off the stack.
     *
     * @return the node popped from the stack.
     */
    Node2 popNode()
    {
        // Popping below the current mark also closes that scope by restoring the previous mark.
        if (--nodeCount < markCount)
            markCount = ((Integer)marks.pop()).intValue();

        return (Node2) nodes.pop();
    }
}
