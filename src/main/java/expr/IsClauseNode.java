package expr;

import java.util.Hashtable;
import java.util.Stack;

/**
 * Tests whether the single child evaluated to the null marker; the result is always true or false,
 * never null.
 */
public class IsClauseNode extends BaseNode
{
    private boolean negated=false;

    /**
     * Public constructor 
     *
     * @param id  has the type of NodeTypes to identify 
     */
    public IsClauseNode(int id)
    {
	super(id);
    }

    /** 
     * A constructor initializes from the parser
     *
     * @param p input the parser objecct
     * @param id indicates the node type
     */
    public IsClauseNode(SqlParser p, int id) {
	super(p, id);	
    }
    
    public void dump(String prefix) {
	if (Trace.getLevel() == 1) {
	    Trace.trace("IMIsClauseNode.dump(): enter method");
       
	    // Assumes the first child is an IdentifierNode; any other node type throws here.
	    String idName=((IdentifierNode)getChild(0)).getName();
       
	    Trace.trace("IMIsClauseNode.dump(): the id name: "+idName);
	    Trace.trace("IMIsClauseNode.dump(): not value: "+negated);

	    super.dump(prefix);
	    Trace.trace("IMIsClauseNode.dump(): leave method");
	}
    }

    /**
     * implements the IS Null expression
     * 
     * @param stack "is" a stack 
     * @param variables is passed on to the child node
     */

    public void interpret(Stack stack, Hashtable variables) 
    {
	try {
	    if (Trace.getLevel() == 1) {
		Trace.trace("IMIsClauseNode.interpret(): enter method");
	    }
	
	    BaseNode identNode=null;
	    Boolean result=null;
	    Object leftValue=null;
	    identNode=(BaseNode)getChild(0);
			
	    identNode.interpret(stack, variables);
	    leftValue=stack.pop();
	
	    // With "NOT" the test is inverted: true only when the value is not null.
	    if (negated) {
		result=new Boolean(!(leftValue.getClass().getName().equalsIgnoreCase("expr.NullBooleanValue")));
	    } else {
		result=new Boolean(leftValue.getClass().getName().equalsIgnoreCase("expr.NullBooleanValue"));
	    }
	    stack.push(result);
	    if (Trace.getLevel() == 1) {
		Trace.trace("IMIsClauseNode.interpret(): the result is "+result);
		Trace.trace("IMIsClauseNode.interpret(): leave method");
	    }
	} catch (Exception e) {
	    System.err.println("Exception caught "+e);
	    e.printStackTrace();
	}

    }

    /** 
     * Set the negated value when an "not" keyword comes.
     *
     * @param b sets the not flag
     */

    public void setNegated(boolean b) {
	negated=b;
    }
}
