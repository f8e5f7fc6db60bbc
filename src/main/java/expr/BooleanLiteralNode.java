package expr;

import java.util.Hashtable;
import java.util.Stack;

/**
 * Literal TRUE or FALSE from the selector text.
 */
public class BooleanLiteralNode extends BaseNode
{
    /** the value of the boolean literal */
    private boolean value=false;

	
    /**
     * Public constructor 
     *
     * @param id  has the type of NodeTypes to identify 
     */
    public BooleanLiteralNode(int id)
    {
	super(id);
    }

    /** 
     * A constructor initializes from the parser
     *
     * @param p input the parser objecct
     * @param id indicates the node type
     */
    public BooleanLiteralNode(SqlParser p, int id) {
	super(p, id);	
    }


    public void dump(String prefix) {
	if (Trace.getLevel() == 1) {
	    Trace.trace("IMBooleanLiteralNode.dump(): enther method");

	    Trace.trace("IMBooleanLiteralNode.dump(): the value of boolean literal is "+value);	
	    super.dump(prefix);
	    Trace.trace("IMBooleanLiteralNode.dump(): leave method");
	}

    }

    public boolean getValue() 
    {
	return value;
    }
	
    public void interpret(Stack stack, Hashtable variables) 
    {
	try {
	    if (Trace.getLevel() == 1) {
		Trace.trace("IMBooleanLiteralNode.interpret(): enter method");
	    }

	    // A new Boolean is pushed on each evaluation, so the literal can be interpreted
	    // repeatedly.
	    Boolean v=new Boolean(value);
	    stack.push(v);
	    
	    if (Trace.getLevel() == 1) {
		Trace.trace("IMBooleanLiteralNode.interpret(): the boolean value being pushed into the stack is "+v);
		Trace.trace("IMBooleanLiteralNode.interpret(): leave method");
	    }
	} catch (Exception e) {
	    System.err.println("Exception caught "+e);
	    e.printStackTrace();
	}
    }

    /**
     * Matching ignores case, so "TRUE" and "True" both give true; every other text, including an
     * unknown word, gives false.
     */
    public void setValue(String v) {
	if (v.equalsIgnoreCase("true"))
	    value=true;
	else
	    value=false;
    }
	
}
