/*
 * Evaluates a strict greater-than test between two child expressions using the shared operand
 * stack. The left child is interpreted before the right, both results are popped back, and one
 * value is pushed in their place. That value is an unknown NullBooleanValue when either side is
 * unknown, or a Boolean from a numeric comparison for Long and Double operands. It is false for
 * matched String or Boolean pairs and for most mixed classes. Exceptions during evaluation are
 * printed and answered with an unknown value.
 */
package expr;

import java.util.Hashtable;
import java.util.Stack;

public class GreaterNode extends BaseNode {
    /**
     * Public constructor 
     *
     * @param id  has the type of NodeTypes to identify 
     */
    public GreaterNode(int id)
    {
	super(id);
    }

    /** 
     * A constructor initializes from the parser
     *
     * @param p input the parser objecct
     * @param id indicates the node type
     */
    public GreaterNode(SqlParser p, int id) {
     	super(p, id);	
    }

    public void dump(String prefix) {
	if (Trace.getLevel() == 1) {
	    Trace.trace("IMGreaterNode.dump(): enter method");
	    super.dump(prefix);
	    Trace.trace("IMGreaterNode.dump(): leave method");
	}
    }

    /**
     * implements the greater than expression
     *
     * @param stack holds the value 
     * @param variables is passed on to the child nodes
     */
    public void interpret(Stack stack, Hashtable variables) 
    {
	try {
	    if (Trace.getLevel() == 1) {
		Trace.trace("IMGreaterNode.interpret(): enter method");
	    }
	
	    String left,right;
	    Object exp2Raw=null;
	    Object exp1Raw=null;
	    Boolean leftBool=null;
	    Boolean rightBool=null;
	    Double leftDouble=null;
	    Double rightDouble=null;
	    Long leftLong=null;
	    Long rightLong=null;
	    Object leftValue,rightValue;
	    Boolean returnBool=null;
	    String leftInitType=null;
	    String rightInitType=null;
			
	    BaseNode exp1=(BaseNode)getChild(0);
	    BaseNode exp2=(BaseNode)getChild(1);

	    // The left operand must be pushed first so that it sits below the right one on the stack.
	    exp1.interpret(stack,variables);
	    exp2.interpret(stack,variables);
			
	    // Values come off in reverse push order, so the first pop yields the right operand.
	    rightValue=stack.pop();
	    leftValue=stack.pop();
	    // The branches below dispatch on these fully qualified class names rather than on
	    // instanceof.
	    rightInitType=rightValue.getClass().getName();
	    leftInitType=leftValue.getClass().getName();

	    // An unknown operand on either side makes the whole comparison unknown; the right side is
	    // tested first, but both branches push the same result.
	    if (rightInitType.equalsIgnoreCase("expr.NullBooleanValue")) {
		if (Trace.getLevel() == 1) {
		    Trace.trace("IMGreaterNode.interpret(): a null value is returned");
		}
		stack.push(new NullBooleanValue());
			
		if (Trace.getLevel() == 1) {
		    Trace.trace("IMGreaterNode.interpret(): leave method");
		}


		return;
	    } else if (leftInitType.equalsIgnoreCase("expr.NullBooleanValue")) {
		if (Trace.getLevel() == 1) {
		    Trace.trace("IMGreaterNode.interpret(): a null value is returned");
		}
		stack.push(new NullBooleanValue());
			
		if (Trace.getLevel() == 1) {
		    Trace.trace("IMGreaterNode.interpret(): leave method");
		}

		return;
	    } 
	    // Only the typed local that matches each side's class is set; a class outside these four
	    // leaves all of that side's locals null.
	    if (rightInitType.equalsIgnoreCase("java.lang.String")) 					
		right=(String)rightValue;
	    else if (rightInitType.equalsIgnoreCase("java.lang.Boolean")) {
		rightBool=(Boolean)rightValue;
	    } else if (rightInitType.equalsIgnoreCase("java.lang.Long")) {

		rightLong=(Long)rightValue;

	    } else if (rightInitType.equalsIgnoreCase("java.lang.Double")) {
		rightDouble=(Double)rightValue;

	    } 
			
			
	    if (leftInitType.equalsIgnoreCase("java.lang.String")) 					
		left=(String)leftValue;
	    else if (leftInitType.equalsIgnoreCase("java.lang.Boolean")) {
		leftBool=(Boolean)leftValue;
	    } else if (leftInitType.equalsIgnoreCase("java.lang.Long")) {

		leftLong=(Long)leftValue;

	    } else if (leftInitType.equalsIgnoreCase("java.lang.Double")) {
		leftDouble=(Double)leftValue;

	    } 

	    // Two Longs or two Doubles are compared by value; a Long against a Double is widened to
	    // double.
	    if (leftInitType.equalsIgnoreCase(rightInitType)) {
		if (leftInitType.equalsIgnoreCase("java.lang.Long")) {
		    // Example: Long 5 against Long 3 compares 5>3 and pushes true.
		    returnBool=new Boolean(leftLong.longValue()>rightLong.longValue());
		} else if (leftInitType.equalsIgnoreCase("java.lang.Double")) {				
		    returnBool=new Boolean(leftDouble.doubleValue()>rightDouble.doubleValue());
		} else if (leftInitType.equalsIgnoreCase("java.lang.Boolean")) {
		    // Booleans and strings of the same class are not ordered here, so the result is false
		    // even for "b" against "a".
		    returnBool=new Boolean(false);	
		} else if (leftInitType.equalsIgnoreCase("java.lang.String")) {
		    returnBool=new Boolean(false);
		} 
	    } else if (leftLong != null && rightDouble != null) {
		// Example: Long 2 against Double 2.5 widens to 2.0>2.5, giving false.
		returnBool=new Boolean(leftLong.doubleValue()>rightDouble.doubleValue());
	    } else if (leftDouble != null && rightLong != null) {
		// Example: Double 3.5 against Long 3 compares 3.5>3.0, giving true.
		returnBool=new Boolean(leftDouble.doubleValue()>rightLong.doubleValue());
	    } else {
		// Operands of other different classes are never greater than one another.
		returnBool=new Boolean(false);
	    }

			
	    stack.push(returnBool);  
	    if (Trace.getLevel() == 1) {
		Trace.trace("IMGreaterNode.interpret(): the return value is "+returnBool);
	    }
	
	    if (Trace.getLevel() == 1) {
		Trace.trace("IMGreaterNode.interpret(): leave method");
	    }
	} catch (Exception e) {
	    // A failure such as popping an empty stack is printed and replaced by an unknown result,
	    // so the enclosing expression still finds a value to pop.
	    System.err.println("Exception caught "+e);
	    e.printStackTrace();
	    stack.push(new NullBooleanValue());
	}
   }  

}
