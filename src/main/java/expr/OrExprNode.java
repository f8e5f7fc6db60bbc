package expr;

import java.util.Hashtable;
import java.util.Stack;

/**
 * Logical OR over two children following the null rules of three-valued logic.
 */
public class OrExprNode extends BaseNode
{

    /**
     * Public constructor 
     *
     * @param id  has the type of NodeTypes to identify 
     */
    public OrExprNode(int id)
    {
	super(id);
    }

    /** 
     * A constructor initializes from the parser
     *
     * @param p input the parser objecct
     * @param id indicates the node type
     */
    public OrExprNode(SqlParser p, int id) {
	super(p, id);	
    }

    public void dump(String prefix) {
	if (Trace.getLevel() == 1) {
	    Trace.trace("IMOrExprNode.dump(): enter method");
	    super.dump(prefix);
	    Trace.trace("IMOrExprNode.dump(): leave method");
	}

    }

    /**
     * implements the OR expression
     *
     * @param stack holds the value 
     * @param variables is passed on to the child nodes
     */
    public void interpret(Stack stack, Hashtable variables) 
    {
		
	try {
	    String left,right;
	    Boolean leftBool,rightBool;
	    Object leftValue=null,rightValue=null;
	    Boolean result=null;
	    String leftType;
	    String rightType;

	    if (Trace.getLevel() == 1) {
		Trace.trace("IMOrExprNode.interpret(): enter method");
	    }
	
	    getChild(0).interpret(stack,variables);
	    getChild(1).interpret(stack,variables);

	    // The right child was pushed last, so it comes off the stack first.
	    rightValue=stack.pop();
	    leftValue=stack.pop();

	    leftType=leftValue.getClass().getName();
	    rightType=rightValue.getClass().getName();

	    // Three-valued OR: null OR null is null, null OR true is true, null OR false is null.
	    if (leftType.equalsIgnoreCase("expr.NullBooleanValue") &&
		rightType.equalsIgnoreCase("expr.NullBooleanValue")) {
		stack.push(new NullBooleanValue());

		if (Trace.getLevel() == 1) {
		    Trace.trace("IMAndExprNode.interpret(): two null leads to null");
		}

	    } else if (leftType.equalsIgnoreCase("expr.NullBooleanValue") && rightType.equalsIgnoreCase("java.lang.Boolean")) {
		
		
		if (((Boolean)rightValue).booleanValue()) {
		    stack.push(new Boolean(true));
		    if (Trace.getLevel() == 1) {
			Trace.trace("IMAndExprNode.interpret(): one null one true leads to true");
		    }
		} else {
		    stack.push(new NullBooleanValue());
		    if (Trace.getLevel() == 1) {
			Trace.trace("IMAndExprNode.interpret(): one null one false leads to null");
		    }
		}
		
	    } else if (leftType.equalsIgnoreCase("java.lang.Boolean") && rightType.equalsIgnoreCase("expr.NullBooleanValue")) {
		
		if (((Boolean)leftValue).booleanValue()) {
		    stack.push(new Boolean(true));
		    if (Trace.getLevel() == 1) {
			Trace.trace("IMAndExprNode.interpret(): one null one true leads to true");
		    }
		} else {
		    stack.push(new NullBooleanValue());
		    if (Trace.getLevel() == 1) {
			Trace.trace("IMOrExprNode.interpret(): one null one false leads to null");
		    }
		}
		
	    } else {
		
		// Any pair other than the null cases is cast to Boolean; a non-boolean operand throws and
		// the catch below logs it and pushes an unknown result.
		leftBool=(Boolean) leftValue;
		rightBool=(Boolean) rightValue;
		
		result=new Boolean(leftBool.booleanValue() || rightBool.booleanValue());
		stack.push(result);
		if (Trace.getLevel() == 1) {
		    Trace.trace("IMOrExprNode.interpret(): two boolean leads to "+result);
		}
	    }
	    if (Trace.getLevel() == 1) {
		Trace.trace("IMOrExprNode.interpret(): leave method");
	    }
	} catch( Exception e) {
	    System.err.println("Exception caught "+e);
	    e.printStackTrace();
	    stack.push(new NullBooleanValue());
	}

    }  
}
