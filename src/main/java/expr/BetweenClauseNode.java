package expr;

import java.util.Hashtable;
import java.util.Stack;

/**
 * Evaluates "x BETWEEN low AND high", inclusive at both ends, optionally negated.
 */
public class BetweenClauseNode extends BaseNode
{
    private boolean negated=false;
    /**
     * Public constructor 
     *
     * @param id  has the type of NodeTypes to identify 
     */
    public BetweenClauseNode(int id)
    {
	super(id);
    }

    /** 
     * A constructor initializes from the parser
     *
     * @param p input the parser objecct
     * @param id indicates the node type
     */
    public BetweenClauseNode(SqlParser p, int id) {
	super(p, id);	
    }      

    public void dump(String prefix) {
	if (Trace.getLevel() == 1) {
	    Trace.trace("IMBetweenClauseNode.dump(): enther method");
	    super.dump(prefix);
	    Trace.trace("IMBetweenClauseNode.dump(): leave method");
	}
    }

    /**
     * implements the between expression
     * 
     * @param stack "is" a stack 
     * @param variables is passed on to the child nodes
     */
    public void interpret(Stack stack, Hashtable variables) 
    {
	try {
	    if (Trace.getLevel() == 1) {
		Trace.trace("IMBetweenClauseNode.interpret(): enter method");
	    }
	
	    IdentifierNode identNode=null;
	    Object identifier=null,upperBound=null,lowerBound=null;
	    Double doubleI=null,doubleU=null,doubleL=null;
	    Boolean returnBool=null;
			
	    getChild(0).interpret(stack,variables);
	    getChild(1).interpret(stack,variables);
	    getChild(2).interpret(stack,variables);

	    // Children push identifier, lower, upper in that order, so they come off in reverse.
	    upperBound=stack.pop();
	    lowerBound=stack.pop();
	    identifier=stack.pop();

	    // A null in any of the three operands makes the whole result null.
	    if (identifier.getClass().getName().equalsIgnoreCase("expr.NullBooleanValue") ||
		lowerBound.getClass().getName().equalsIgnoreCase("expr.NullBooleanValue") ||
		upperBound.getClass().getName().equalsIgnoreCase("expr.NullBooleanValue")) {

		if (Trace.getLevel() == 1) {
		    Trace.trace("IMBetweenExprNode.interpret(): a null value is returned");
		}

		stack.push(new NullBooleanValue());
		if (Trace.getLevel() == 1) {
		    Trace.trace("IMBetweenExprNode.interpret(): leave method");
		}
		return;
	    } 
	    	    
	    // Longs are widened to Double so mixed integer and float bounds compare numerically; any
	    // other non-null type fails the cast, is logged and yields a null result.
	    if (upperBound.getClass().getName().equalsIgnoreCase("java.lang.Long")) 
		doubleU=new Double(((Long)upperBound).doubleValue());
	    else 
		doubleU=(Double) upperBound;
	    if (lowerBound.getClass().getName().equalsIgnoreCase("java.lang.Long")) 
		doubleL=new Double(((Long)lowerBound).doubleValue());
	    else
		doubleL=(Double) lowerBound;
	    if (identifier.getClass().getName().equalsIgnoreCase("java.lang.Long")) 
		doubleI=new Double(((Long)identifier).doubleValue());
	    else 
		doubleI=(Double) identifier;

	    if (Trace.getLevel() == 1) {
		Trace.trace("IMBetweenClauseNode.interpret(): the value of identifier is "+doubleI.doubleValue());
		Trace.trace("IMBetweenClauseNode.interpret(): the value of upper bound is "+doubleU.doubleValue());
		Trace.trace("IMBetweenClauseNode.interpret(): the value of lower bound is "+doubleL.doubleValue());

	    }

	    // Both bounds are inclusive: 5 BETWEEN 1 AND 5 is true, and NOT BETWEEN gives false for
	    // it.
	    if (negated) 
		returnBool=new Boolean(!((doubleI.doubleValue()>=doubleL.doubleValue()) && (doubleI.doubleValue()<=doubleU.doubleValue())));
	    else
		returnBool=new Boolean((doubleI.doubleValue()>=doubleL.doubleValue()) && (doubleI.doubleValue()<=doubleU.doubleValue()));
    
	    stack.push(returnBool);
			
	    if (Trace.getLevel() == 1) {
		Trace.trace("IMBetweenClauseNode.interpret(): the result is "+returnBool);
		Trace.trace("IMBetweenClauseNode.interpret(): leave method");
	    }
	} catch (Exception e) {
	    System.err.println("Exception caught "+e);
	    e.printStackTrace();
	    stack.push(new NullBooleanValue());
	}
    }  

    /**
     * Set the negated value when not keyword is found
     *
     * @param b is the not switch. 
     */
    
    public void setNegated(boolean b) {
	negated=b;
    }
	
}
