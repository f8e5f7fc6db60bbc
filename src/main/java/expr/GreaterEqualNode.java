package expr;

import java.util.Hashtable;
import java.util.Stack;

/**
 * This class represents an non-terminal node in a parse tree for 
 * SQL92 greater equal expression.
 */
public class GreaterEqualNode extends BaseNode
{
    /**
     * Constructs a GreaterEqualNode.
     *
     * @param i the JJTree ID
     */
    public GreaterEqualNode(int i)
    {
        super(i);
    }

    /**
     * Construct a GreaterEqualNode.
     *
     * @param p the parser which constructs the parse tree.
     * @param i the JJTree ID
     */
    public GreaterEqualNode(SqlParser p, int i)
    {
	super(p, i);
    }

    /**
     * This function dumps the GreaterEqual node. It is used for 
     * debugging purpose
     *
     * @param prefix the separator for display elements in the tree
     */
    public void dump(String prefix)
    {
	if(Trace.getLevel() == 1)
	{
	    Trace.trace("IMGreaterEqualNode.dump(): enter method");
	    super.dump(prefix);
	    Trace.trace("IMGreaterEqualNode.dump(): leave method");
	}
    }

    /**
     * This function draws a greater equal comparison node.
     *
     * @param table an environment containing variables with user-defined and 
     *		    pre-defined values
     * @param s the value stack to which the return value is pushed.
     */
    public void interpret(Stack s, Hashtable table)
    {
        try
        {
            if (Trace.getLevel() == 1)
                Trace.trace("IMGreaterEqualNode.interpret(): enter method");

            Object lObj = null;
            Object rObj = null;
            Boolean result = null;
	    Long rlong = null;
	    Long llong = null;
	    Double rdouble = null;
	    Double ldouble = null;
	    String rstr = null;
	    String lstr = null;
	    String rtype = null;
	    String ltype = null;
	    Boolean rbool = null;
	    Boolean lbool = null;

            this.getChild(0).interpret(s, table);
            this.getChild(1).interpret(s, table);

            // The right operand was pushed last, so it comes off first.
            rObj = s.pop();
            lObj = s.pop();
	    rtype = rObj.getClass().getName();
            ltype = lObj.getClass().getName();

	    // check if either child is NullBooleanValue
            if(rtype.equalsIgnoreCase("expr.NullBooleanValue") ||
	       ltype.equalsIgnoreCase("expr.NullBooleanValue"))
    	    {
            	if (Trace.getLevel() == 1)
                    Trace.trace("IMGreaterEqualNode.interpret(): a null value is returned");

                s.push(new NullBooleanValue());

                 if (Trace.getLevel() == 1)
                    Trace.trace("IMGreaterEqualNode.interpret(): leave method");

                return;
            }
       

	    if (rtype.equalsIgnoreCase("java.lang.String"))
	    {
		rstr = (String)rObj;
	    }
	    else if (rtype.equalsIgnoreCase("java.lang.Boolean"))
	    {
		rbool = (Boolean)rObj;
	    }
	    else if (rtype.equalsIgnoreCase("java.lang.Long"))
	    {
		rlong = (Long)rObj;
	    }
	    else if (rtype.equalsIgnoreCase("java.lang.Double"))
	    {
		rdouble = (Double)rObj;
	    }

	    if (ltype.equalsIgnoreCase("java.lang.String"))
	    {
		lstr = (String)lObj;
	    }
	    else if (ltype.equalsIgnoreCase("java.lang.Boolean"))
	    {
		lbool = (Boolean)lObj;
	    }
	    else if (ltype.equalsIgnoreCase("java.lang.Long"))
	    {
		llong = (Long)lObj;
	    }
	    else if (ltype.equalsIgnoreCase("java.lang.Double"))
	    {
		ldouble = (Double)lObj;
	    }

	    // Types must match exactly, except that a Long compared with a Double is
	    // widened to double.
	    if (ltype.equalsIgnoreCase(rtype))
	    {
		if (ltype.equalsIgnoreCase("java.lang.Long"))
		{
		    result = new Boolean(llong.longValue() >=
					 rlong.longValue());
		}
		else if (ltype.equalsIgnoreCase("java.lang.Double"))
		{
		    result = new Boolean(ldouble.doubleValue() >= 
					 rdouble.doubleValue());
		}
		else if (ltype.equalsIgnoreCase("java.lang.Boolean"))
		{
		    // Boolean and String operands are not ordered, so >= is always false for them.
		    result = new Boolean(false);
		}
		else if (ltype.equalsIgnoreCase("java.lang.String"))
		{
		    result = new Boolean(false);
		}
	    }
	    else if (llong != null && rdouble != null)
	    {
		result = new Boolean(llong.doubleValue() >=
				     rdouble.doubleValue());
	    }
	    else if (ldouble != null && rlong != null)
	    {
		result = new Boolean(ldouble.doubleValue() >=
				     rlong.doubleValue());
	    }
	    else
	    {
		// Other mixed operand types always give false, never an unknown value.
		result = new Boolean(false);
	    }
            
            s.push(result);

            if (Trace.getLevel() == 1){
                Trace.trace("IMGreaterEqualNode.interpret(): " + 
			    "the return value is " + result);
                Trace.trace("IMGreaterEqualNode.interpret(): leave method");
	    }
	 }
	 catch(Exception ex)
	 {
             // On an exception an unknown result is pushed, so the parent still finds one value.
             System.err.println("Exception caught " + ex);
             ex.printStackTrace();
             s.push(new NullBooleanValue());
	 }
    }
}
