/*
 * Evaluates an addition node: both children push their values onto the shared stack, the two
 * results are popped, and one sum is pushed back for the parent to pop. Two Long operands give a
 * Long; any pairing with a Double gives a Double. A NullBooleanValue operand, or any failure along
 * the way, becomes a NullBooleanValue result, so an unknown value moves up the tree in place of an
 * exception. The Hashtable of field values is only handed on to the children.
 */
package expr;

import java.util.Hashtable;
import java.util.Stack;

public class AddExprNode extends BaseNode {
/**
 *  A constructor that only sets the node type.
 *
 *  param  t  the node type
 */
public AddExprNode(int t) {
        super(t);
}
/**
 *  Another constructor that accepts the SqlParser object.
 *
 *  param  p  the SqlParser object
 *  param  t  the node type
 */
public AddExprNode(SqlParser p, int t) {
        super(p, t);
}
/**
 *  The node's dump() method.
 *
 *  param  s  a string
 */
public void dump(String s) {
        // Tracing is gated on level 1, and BaseNode.dump, which prints this node's type name and
        // recurses into the children with one more space of indent, is skipped too at any other
        // level.
        if (Trace.getLevel() == 1) {
                Trace.trace("IMAddExprNode.dump(): enter method");
                super.dump(s);
                Trace.trace("IMAddExprNode.dump(): leave method");
        }
}
/**
 * Evaluates both children and pushes their sum, or a null value if either
 * operand is null.
 */
public void interpret(Stack stack, Hashtable htFieldValue) {
        try {
                if (Trace.getLevel() == 1) { 
                   Trace.trace("IMAddExprNode.interpret(): enter method");
                }

                Long leftLongObject = null;
                Long rightLongObject = null;
                Double leftDoubleObject = null;
                Double rightDoubleObject = null;
                Object rightObject = null;
                Object leftObject = null;
                String rightClass = null;
                String leftClass = null;
                // The left child must run first: each child pushes its own value, so after both
                // calls the right operand is on top and the left just below it.
                getChild(0).interpret(stack, htFieldValue);
                getChild(1).interpret(stack, htFieldValue);
                // Popping in the reverse of evaluation order restores left and right; the sum
                // would not change if swapped, but the trace and the type branches read these
                // names.
                rightObject = stack.pop();
                leftObject = stack.pop();
                leftClass = leftObject.getClass().getName();
                rightClass = rightObject.getClass().getName();

                // An unknown operand makes the sum unknown; the early return keeps a
                // NullBooleanValue away from the Double cast below, which would throw.
                if ((leftClass.equalsIgnoreCase(nullBooleanClass)) ||
                    (rightClass.equalsIgnoreCase(nullBooleanClass))) {
                   if (Trace.getLevel() == 1) { 
                      Trace.trace("IMAddExprNode.interpret(): a null value is returned");
                   }
                   NullBooleanValue value = new NullBooleanValue();
                   stack.push(value);  
                   if (Trace.getLevel() == 1) {  
                      Trace.trace("IMAddExprNode.interpret(): leave method");  
                   }
                   return;
                }

                // Any operand that is not a Long is cast to Double. A String or Boolean throws
                // here, and the catch below then pushes a null value.
                if (leftClass.equalsIgnoreCase("java.lang.Long")) {
                    leftLongObject = (Long)leftObject;
                } else {
                    leftDoubleObject = (Double)leftObject;
                }

                if (rightClass.equalsIgnoreCase("java.lang.Long")) {
                    rightLongObject = (Long)rightObject;
                } else {
                    rightDoubleObject = (Double)rightObject;
                }

                // Long and Double are final classes, so once both casts succeed each operand's
                // class is exactly one of the two and exactly one of these four branches pushes a
                // result.
                if (leftClass.equalsIgnoreCase("java.lang.Long") &&
                    rightClass.equalsIgnoreCase("java.lang.Long")) {
                    // Java long addition wraps on overflow without an exception, e.g.
                    // Long.MAX_VALUE + 1 gives Long.MIN_VALUE.
                    Long result = new Long(leftLongObject.longValue() + rightLongObject.longValue());
                    stack.push(result);
                    if (Trace.getLevel() == 1) { 
                       Trace.trace("IMAddExprNode.interpret(): result is " + result.longValue());
                       Trace.trace("IMAddExprNode.interpret(): a long result is pushed back to stack");
                    }
                } else if (leftClass.equalsIgnoreCase("java.lang.Long") &&
                           rightClass.equalsIgnoreCase("java.lang.Double")) {
                    // The long widens to double before adding, e.g. 2 + 0.5 gives 2.5, and 2 + 3.0
                    // still comes back as the Double 5.0.
                    Double result = new Double(leftLongObject.longValue() + rightDoubleObject.doubleValue());
                    stack.push(result);
                    if (Trace.getLevel() == 1) { 
                       Trace.trace("IMAddExprNode.interpret(): result is " + result.doubleValue());
                       Trace.trace("IMAddExprNode.interpret(): a double result is pushed back to stack");
                    }
                } else if (leftClass.equalsIgnoreCase("java.lang.Double") &&
                           rightClass.equalsIgnoreCase("java.lang.Long")) {
                    Double result = new Double(leftDoubleObject.doubleValue() + rightLongObject.longValue());
                    stack.push(result);
                    if (Trace.getLevel() == 1) { 
                       Trace.trace("IMAddExprNode.interpret(): result is " + result.doubleValue());
                       Trace.trace("IMAddExprNode.interpret(): a double result is pushed back to stack");
                    }
                } else if (leftClass.equalsIgnoreCase("java.lang.Double") &&
                           rightClass.equalsIgnoreCase("java.lang.Double")) {
                    Double result = new Double(leftDoubleObject.doubleValue() + rightDoubleObject.doubleValue());
                    stack.push(result);
                    if (Trace.getLevel() == 1) { 
                       Trace.trace("IMAddExprNode.interpret(): result is " + result.doubleValue());
                       Trace.trace("IMAddExprNode.interpret(): a double result is pushed back to stack");
                    }
                } 
                 
                if (Trace.getLevel() == 1) {   
                  Trace.trace("IMAddExprNode.interpret(): leave method");
                }
        } catch (Exception e) {
                // An EmptyStackException, when a child pushed nothing, also lands here; the pushed
                // NullBooleanValue gives the parent a value to pop.
                System.err.println("Exception caught " + e);
                e.printStackTrace();
                stack.push(new NullBooleanValue());
        }
}
}
