package expr;

import java.util.Hashtable;
import java.util.Stack;

/**
 * This class represents an non-terminal node in a parse tree for 
 * SQL92 condition statement.
 *
 */
public class ConditionalNode extends BaseNode
{

    /**
     * Constructs a ConditionalNode.
     *
     * @param i the JJTree ID
     */
    public ConditionalNode(int i)
    {
        super(i);
    }

    /**
     * Constructs a ConditionalNode
     *
     * @param p the parser which constructs the parse tree.
     * @param i the JJTree ID
     */
    public ConditionalNode(SqlParser p, int i)
    {
	super (p, i);
    }

    /**
     * This function dumps the Conditional node. 
     * It is used for debugging purpose
     *
     * @param prefix the separator for display elements in the tree
     */
    public void dump(String prefix)
    {
	if(Trace.getLevel() == 1)
	{
	    Trace.trace("IMConditionalNode.dump(): enter method");
	    super.dump(prefix);
	    Trace.trace("IMConditionalNode.dump(): leave method");
	}
    }

    /**
     * This function renders evaluation tree with a hash table
     * which provides all necessary values to evaluate expression.
     * @param table values to be used to evalute the expression.
     * @return the value of a boolean expression
     * @see #interpret
     */
    public String render(Hashtable table)
    {
    	// Evaluates the whole tree on a fresh stack and expects exactly one result on top.
    	try
	{
	    if(Trace.getLevel() == 1)
	    	Trace.trace("IMConditionalNode.interpret(): enter method");

	    Stack s = new Stack();

	    this.interpret(s, table);

            // check if the child is NullBooleanValue
            Object result = s.pop();
            // An unknown result renders as the text "null" instead of "true" or "false".
            if(result.getClass().getName().equalsIgnoreCase("expr.NullBooleanValue"))
            {
               return new String("null");
            }
            else
            {
	        // A non-Boolean top value throws ClassCastException here, and the method then returns
	        // null.
	        return ((Boolean)result).toString();
            }
	}
	catch(Exception ex)
	{
	    System.err.println("Exception caught " + ex);
	    ex.printStackTrace();
	    return null;
	}
    }

    /**
     * This function interprets the conditional node by interpreting its
     * first child.
     *
     * @param table an environment containing variables with user-defined and 
     *				pre-defined values
     * @param s an stack to which result is pushed
     */
    public void interpret(Stack s, Hashtable table)
    {
        try
        {
            if (Trace.getLevel() == 1)
		Trace.trace("IMConditionalNode.interpret(): enter method");

	    // Only the first child is evaluated; its result stays on the caller's stack.
	    this.getChild(0).interpret(s, table);

            if (Trace.getLevel() == 1)
		Trace.trace("IMConditionalNode.interpet(): leave method");
	}
	catch(Exception ex)
	{
	    System.err.println("Exception caught " + ex);
	    ex.printStackTrace();
	}
    }
}
