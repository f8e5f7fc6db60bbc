package expr;

import java.util.Hashtable;
import java.util.Stack;

/**
 * Logical NOT where NOT null stays null.
 */
public class NotExprNode extends BaseNode
{

    /**
     * Public constructor 
     *
     * @param id  has the type of NodeTypes to identify 
     */
    public NotExprNode(int id)
    {
	super(id);
    }

    /** 
     * A constructor initializes from the parser
     *
     * @param p input the parser objecct
     * @param id indicates the node type
     */
    public NotExprNode(SqlParser p, int id) {
	super(p, id);	
    }

    public void dump(String prefix) {
	if (Trace.getLevel() == 1) {
	    Trace.trace("IMNotExprNode.dump(): enter method");
	    super.dump(prefix);
	    Trace.trace("IMNotExprNode.dump(): leave method");
	}

    }

    /**
     * implements the NOT expression
     *
     * @param stack holds the value 
     * @param variables is passed on to the child node
     */
    public void interpret(Stack stack, Hashtable variables) 
    {
	try {
	    if (Trace.getLevel() == 1) {
		Trace.trace("IMNotExprNode.interpret(): enter method");
	    }

	    String left,right;
	    Object leftValue=null;
	    Boolean leftBool,rightBool;
	    Boolean result=null;
	    String leftType=null;
	
	    getChild(0).interpret(stack,variables);
	    leftValue=stack.pop();

	    // A null operand is passed through as null rather than being negated.
	    if (leftValue.getClass().getName().equalsIgnoreCase("expr.NullBooleanValue")) {
		stack.push(new NullBooleanValue());

		if (Trace.getLevel() == 1) {
		    Trace.trace("IMNotExprNode.interpret(): the negative null is to null");
		}
	    } else {
		// A non-boolean operand throws ClassCastException here, and the catch pushes an unknown
		// result.
		result=new Boolean(!((Boolean)leftValue).booleanValue());
		stack.push(result);
		Trace.trace("IMNotExprNode.interpret(): the negative of boolean is "+result);
	    }
	
	    if (Trace.getLevel() == 1) {
		Trace.trace("IMNotExprNode.interpret(): leave method");
	    }
	} catch (Exception e) {
	    System.err.println("Exception caught "+e);
	    e.printStackTrace();
	    stack.push(new NullBooleanValue());
	}
    }  

}
