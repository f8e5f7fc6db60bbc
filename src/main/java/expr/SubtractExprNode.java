/*
 * Evaluates a subtraction, taking the left child's value minus the right child's. Both children
 * push their values, which are popped right then left, checked for NullBooleanValue, cast to Long
 * or Double, and combined in one of four type branches. Two Longs give a Long difference; any
 * Double operand makes the result a Double. Unknown operands and any exception give a
 * NullBooleanValue.
 */
package expr;

import java.util.Hashtable;
import java.util.Stack;

public class SubtractExprNode extends BaseNode {
/**
 *  A constructor that takes the node type only.
 *
 *  param  t  the node type
 */
public SubtractExprNode(int t) {
        super(t);
}
/**
 *  A constructor that takes the node type and the SqlParser object.
 *
 *  param  p  the SqlParser object
 *  param  t  the node type
 */
public SubtractExprNode(SqlParser p, int t) {
        super(p, t);
}
/**
 *  The node dump() method.
 *
 *  param  s  a string
 */
public void dump(String s) {
        // Level-1 tracing gates everything here, including BaseNode.dump, so nothing is printed at
        // other levels.
        if (Trace.getLevel() == 1) {  
           Trace.trace("SubtractExprNode.dump(): enter method");
           super.dump(s);
           Trace.trace("SubtractExprNode.dump(): leave method");
        }
}
/**
 * Evaluates both children and pushes their difference, or a null value if
 * either operand is null.
 */
public void interpret(Stack stack, Hashtable htFieldValue) {
        try {
                Long leftLongObject = null;
                Long rightLongObject = null;
                Double leftDoubleObject = null;
                Double rightDoubleObject = null;
                Object rightObject = null;
                Object leftObject = null;
                String rightClass = null;
                String leftClass = null;
                // Child 0 is the minuend and must be evaluated first so that its value lies below
                // the subtrahend on the stack.
                getChild(0).interpret(stack, htFieldValue);
                getChild(1).interpret(stack, htFieldValue);
                // Pop order matters for subtraction: popping right first gives leftObject the
                // minuend, e.g. children 10 and 3 give 10 - 3 = 7, not -7.
                rightObject = stack.pop();
                leftObject = stack.pop();
                leftClass = leftObject.getClass().getName();
                rightClass = rightObject.getClass().getName();

                // An unknown on either side makes the difference unknown; returning here keeps the
                // NullBooleanValue from reaching the Double cast, which would throw.
                if ((leftClass.equalsIgnoreCase(nullBooleanClass)) ||
                    (rightClass.equalsIgnoreCase(nullBooleanClass))) {
                   if (Trace.getLevel() == 1) { 
                      Trace.trace("IMSubtraceExprNode.interpret(): a null value is returned");
                   }
                   NullBooleanValue value = new NullBooleanValue();
                   stack.push(value);
                   if (Trace.getLevel() == 1) {  
                      Trace.trace("IMSubtractExprNode.interpret(): leave method");
                   }
                   return;
                }
  
                // Anything that is not a Long is cast to Double. A String or Boolean operand
                // throws, and the catch pushes a null value.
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
 
                // Long and Double are final, so after both casts succeed exactly one of these four
                // branches matches.
                if (leftClass.equalsIgnoreCase("java.lang.Long") &&
                    rightClass.equalsIgnoreCase("java.lang.Long")) {
                    // Long subtraction wraps on overflow without an exception, e.g. Long.MIN_VALUE
                    // - 1 gives Long.MAX_VALUE.
                    Long result = new Long(leftLongObject.longValue() - rightLongObject.longValue());
                    stack.push(result);
                    if (Trace.getLevel() == 1) {  
                       Trace.trace("IMSubtractExprNode.interpret(): result is " + result.longValue());
                       Trace.trace("IMSubtractExprNode.interpret(): a long result is pushed back to stack");
                    }
                } else if (leftClass.equalsIgnoreCase("java.lang.Long") &&
                           rightClass.equalsIgnoreCase("java.lang.Double")) {
                    // The long widens to double first, e.g. 5 - 1.5 gives the Double 3.5.
                    Double result = new Double(leftLongObject.longValue() - rightDoubleObject.doubleValue());
                    stack.push(result);
                    if (Trace.getLevel() == 1) {  
                       Trace.trace("IMSubtractExprNode.interpret(): result is " + result.doubleValue());
                       Trace.trace("IMSubtractExprNode.interpret(): a double result is pushed back to stack");
                    }
                } else if (leftClass.equalsIgnoreCase("java.lang.Double") &&
                           rightClass.equalsIgnoreCase("java.lang.Long")) {
                    Double result = new Double(leftDoubleObject.doubleValue() - rightLongObject.longValue());
                    stack.push(result);
                    if (Trace.getLevel() == 1) { 
                       Trace.trace("IMSubtractExprNode.interpret(): result is " + result.doubleValue());
                       Trace.trace("IMSubtractExprNode.interpret(): a double result is pushed back to stack");
                    }
                } else if (leftClass.equalsIgnoreCase("java.lang.Double") &&
                           rightClass.equalsIgnoreCase("java.lang.Double")) {
                    // Double arithmetic follows IEEE 754, so e.g. 0.3 - 0.1 gives
                    // 0.19999999999999998 rather than 0.2.
                    Double result = new Double(leftDoubleObject.doubleValue() - rightDoubleObject.doubleValue());
                    stack.push(result);
                    if (Trace.getLevel() == 1) {  
                       Trace.trace("IMSubtractExprNode.interpret(): result is " + result.doubleValue());
                       Trace.trace("IMSubtractExprNode.interpret(): a double result is pushed back to stack");
                    }
                }
        } catch (Exception e) {
                // An EmptyStackException from a child that pushed nothing also lands here, and the
                // pushed NullBooleanValue gives the parent a value to pop.
                System.err.println("Exception caught " + e);
                e.printStackTrace();
                stack.push(new NullBooleanValue());
        }
}
}
