package expr;

import java.util.Hashtable;
import java.util.Stack;

/**
 * This class represents an terminal node in a parse tree for 
 * integer constant.
 *
 */
public class IntegerLiteralNode extends BaseNode
{
    /**
     * Stays 0 until setValue is called.
     */
    private long value = 0L;

    /**
     * Constructs a IntegerLiteralNode.
     *
     * @param i the JJTree ID
     */
    public IntegerLiteralNode(int i)
    {
        super(i);
    }

    /**
     * Constructs a IntegerLiteralNode
     *
     * @param p the parser which constructs the parse tree.
     * @param i the JJTree ID
     */
    public IntegerLiteralNode(SqlParser p, int i)
    {
	super(p, i);
    }

    /**
     * This function dumps the integer literal node. It is used for 
     * debugging purpose
     *
     * @param prefix the separator for display elements in the tree
     */
    public void dump(String prefix)
    {
	if(Trace.getLevel() == 1)
	{
	    Trace.trace("IMIntegerLiteralNode.dump(): enter method");
	    Trace.trace("IMIntegerLiteralNode.dump(): integer value: " + value);
	    super.dump(prefix);
	    Trace.trace("IMIntergerLiteralNode.dump(): leave method");
	}
    }

    /**
     * Gets the integer literal value. 
     *
     * @return the integer literal value.
     */
    public long getValue()
    {
        return value;
    }

    /**
     * This function draws the integer literal value node.
     * @param table an environment containing variables with user-defined and
     *            pre-defined values
     * @param s an stack to which result is pushed
     */
    public void interpret(Stack s, Hashtable table)
    {

        try
        {
            if (Trace.getLevel() == 1)
                Trace.trace("IMIntegerLiteralNode.interpret(): enter method");

	    // Pushed as a Long, so comparison nodes only compare it directly with other Long values.
	    Long pushedLong = new Long(value);
	    s.push(pushedLong);

            if (Trace.getLevel() == 1)
            {
                Trace.trace("IMIntegerLiteralNode.interpret(): " +
			"the long value being pushed into the stack is " +
			pushedLong);
                Trace.trace("IMIntegerLiteralNode.interpret(): leave method");
	    }

	}
	catch(Exception ex)
	{
            System.err.println("Exception caught " + ex);
            ex.printStackTrace();
	}
    }

    /**
     * Sets value from an integer literal token.
     *
     * @param image an integer literal token to be set.
     */
    public void setValue(String image)
    {
        // Accepts only decimal digits with an optional sign; a value out of long range or a suffix
        // such as "L" throws NumberFormatException to the caller.
        value = Long.parseLong(image);
    }
}
