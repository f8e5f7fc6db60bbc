/*
 * Evaluates an equality test: both children push their values onto the shared stack, the two are
 * popped, and a Boolean or NullBooleanValue is pushed back. Each operand is sorted into one typed
 * local by its runtime class name, String, Boolean, Long or Double, and the comparison then
 * depends on whether the two class names match. An unknown operand makes the comparison unknown,
 * and any exception becomes a NullBooleanValue through the catch.
 */
package expr;

import java.util.Hashtable;
import java.util.Stack;

public class EqualNode extends BaseNode {
/**
 *  A constructor, which takes the node type as the parameter.
 *
 *  param  t  the type of the node
 */
public EqualNode(int t) {
        super(t);
}
/**
 *  The constructor, which takes the node type and the SqlParser object as the 
 *  parameter. 
 *
 *  param  p  the SqlParser object
 *  param  t  the node type
 */
public EqualNode(SqlParser p, int t) {
        super(p, t);
}
/**
 *  The node's dump method.
 *
 *  param  s  a string
 */
public void dump(String s) {
        if (Trace.getLevel() == 1) {   
           Trace.trace("IMEqualNode.dump(): enter method");
           super.dump(s);
           Trace.trace("IMEqualNode.dump(): leave method");
        }

}
/**
 * Evaluates both children and pushes whether they are equal; a null operand
 * yields a null value.
 */
public void interpret(Stack stack, Hashtable htFieldValue) {
        try {
                if (Trace.getLevel() == 1) { 
                   Trace.trace("IMEqualNode.interpret(): enter method");
                }

                String rightString = null;
                String leftString = null;
                Boolean rightBoolean = null;
                Boolean leftBoolean = null;
                Double rightDouble = null;
                Double leftDouble = null;
                Long rightLong = null;
                Long leftLong = null;
                Object rightObj = null;
                Object leftObj = null;
                Boolean result = null;
                String rightClass = null;
                
                // Child order fixes stack order: the left value ends below the right, which is why
                // the pops below take the right first.
                getChild(0).interpret(stack, htFieldValue);
                getChild(1).interpret(stack, htFieldValue);

                rightObj = stack.pop();
                leftObj = stack.pop();
                rightClass = rightObj.getClass().getName();
                String leftClass = leftObj.getClass().getName();

                // Checked before any cast so an unknown side never reaches the typed comparisons;
                // the NullBooleanValue result lets AndExprNode apply its three-valued rules.
                if (rightClass.equalsIgnoreCase(nullBooleanClass) ||
                    leftClass.equalsIgnoreCase(nullBooleanClass)) {
                    if (Trace.getLevel() == 1) { 
                       Trace.trace("IMEqualNode.interpret(): a null value is returned");
                    }
                    NullBooleanValue value = new NullBooleanValue();
                    stack.push(value);
                    if (Trace.getLevel() == 1) { 
                       Trace.trace("IMEqualNode.interpret(): leave method");
                    }
                    return;
                } 

                // When the class is one of these four, exactly one right-side local is set; for
                // any other class all four stay null.
                if (rightClass.equalsIgnoreCase("java.lang.String")) {
                    rightString = (String)rightObj; 
                } else if (rightClass.equalsIgnoreCase("java.lang.Boolean")) {
                    rightBoolean = (Boolean)rightObj;
                } else if (rightClass.equalsIgnoreCase("java.lang.Long")) {
                    rightLong = (Long)rightObj;
                } else if (rightClass.equalsIgnoreCase("java.lang.Double")) {
                    rightDouble = (Double)rightObj;
                }

                if (leftClass.equalsIgnoreCase("java.lang.String")) {
                    leftString = (String)leftObj;
                } else if (leftClass.equalsIgnoreCase("java.lang.Boolean")) {
                    leftBoolean = (Boolean)leftObj;
                } else if (leftClass.equalsIgnoreCase("java.lang.Long")) {
                    leftLong = (Long)leftObj;
                } else if (leftClass.equalsIgnoreCase("java.lang.Double")) {
                    leftDouble = (Double)leftObj;
                }
                
                // Matching is by class name, except that a Long and a Double are compared as
                // doubles.
                if (leftClass.equalsIgnoreCase(rightClass)) {
                    // Both class names matched, so the right-side local of the same type is
                    // non-null here.
                    if (leftClass.equalsIgnoreCase("java.lang.Long")) {
                        result = new Boolean(leftLong.longValue() == rightLong.longValue());
                    } else if (leftClass.equalsIgnoreCase("java.lang.Double")) {
                        // Primitive double comparison: NaN never equals itself, while 0.0 and -0.0
                        // count as equal.
                        result = new Boolean(leftDouble.doubleValue() == rightDouble.doubleValue());
                    } else if (leftClass.equalsIgnoreCase("java.lang.Boolean")) {
                        result = new Boolean(leftBoolean.booleanValue() == rightBoolean.booleanValue());
                    } else if (leftClass.equalsIgnoreCase("java.lang.String")) {
                        // String equality is case-sensitive, e.g. 'abc' and 'ABC' give false, even
                        // though the class names above are compared ignoring case.
                        result = new Boolean(leftString.equals(rightString));
                    }
                } else if (leftLong != null && rightDouble != null) {
                    // The long is widened to double, e.g. 3 and 3.0 give true, 3 and 3.5 give
                    // false.
                    result = new Boolean(leftLong.doubleValue() == rightDouble.doubleValue());
                } else if (leftDouble != null && rightLong != null) {
                    result = new Boolean(leftDouble.doubleValue() == rightLong.doubleValue());
                } else {
                    // any other type mismatch yields false
                    result = new Boolean(false);
                }
                stack.push(result);

                if (Trace.getLevel() == 1) { 
                   Trace.trace("IMEqualsNode.interpret(): the return value is " + result);
                   Trace.trace("IMEqualsNode.interpret(): leave method");
                }

        } catch (Exception e) {
                // Failures such as a popped null or an empty stack are printed and replaced by a
                // NullBooleanValue, so the parent still finds one value to pop.
                System.err.println("Exception caught " + e);
                e.printStackTrace();
                stack.push(new NullBooleanValue());
        }
}
}
