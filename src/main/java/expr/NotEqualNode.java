/*
 * Evaluates an inequality test: both children push values onto the shared stack, the pair is
 * popped right then left, and a Boolean or NullBooleanValue is pushed back. Operands are sorted
 * into typed locals by runtime class name and compared with the matching primitive or String
 * operator, with Long and Double mixed by widening to double. It follows EqualNode step for step,
 * negating each same-type and numeric comparison but not the fallback for other mismatches, while
 * unknown operands and exceptions both give a NullBooleanValue.
 */
package expr;

import java.util.Hashtable;
import java.util.Stack;

public class NotEqualNode extends BaseNode {
/**
 *  A constructor, that only takes the node type
 *
 *  param  t  the node type
 */
public NotEqualNode(int t) {
        super(t);
}
/**
 *  A constructor, that takes the node type and the SqlParser object
 *
 *  param  p  the SqlParser object
 *  param  t  the node type
 */
public NotEqualNode(SqlParser p, int t) {
        super(p, t);
}
/**
 *  The node's dump method.
 *
 *  param  s  a string
 */
public void dump(String s) {
        if (Trace.getLevel() == 1) { 
           Trace.trace("IMNotEqualNode.dump(): enter method");
           super.dump(s);
           Trace.trace("IMNotEqualNode.dump(): leave method");
        }
}
/**
 * Evaluates both children and pushes whether they differ; operands of
 * different types yield false, and a null operand yields a null value.
 */
public void interpret(Stack stack, Hashtable htFieldValue) {
        try {
                if (Trace.getLevel() == 1) {
                   Trace.trace("IMNotEqualNode.interpret(): enter method");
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

                // Left child first, so after both calls the right operand is on top of the stack.
                getChild(0).interpret(stack, htFieldValue);
                getChild(1).interpret(stack, htFieldValue);

                rightObj = stack.pop();
                leftObj = stack.pop();
                rightClass = rightObj.getClass().getName();
                String leftClass = leftObj.getClass().getName();

                // An unknown side makes inequality unknown too; returning here keeps a
                // NullBooleanValue away from the casts below.
                if (rightClass.equalsIgnoreCase(nullBooleanClass) ||
                    leftClass.equalsIgnoreCase(nullBooleanClass)) {
                    if (Trace.getLevel() == 1) {
                       Trace.trace("IMNotEqualNode.interpret(): a null value is returned");
                    }
                    NullBooleanValue value = new NullBooleanValue();
                    stack.push(value);
                    if (Trace.getLevel() == 1) { 
                       Trace.trace("IMNotEqualNode.interpret(): leave method");
                    }
                    return;
                } 

                // These chains set at most one local per side; a side whose class is none of the
                // four keeps all its locals null and, when the classes differ, falls to the final
                // else below.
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

                // Class names are compared, except that a Long and a Double are compared as
                // doubles.
                if (leftClass.equalsIgnoreCase(rightClass)) {
                    if (leftClass.equalsIgnoreCase("java.lang.Long")) {
                        // Same class on both sides, so the partner local is non-null; e.g. 4 and 5
                        // give true.
                        result = new Boolean(leftLong.longValue() != rightLong.longValue());
                    } else if (leftClass.equalsIgnoreCase("java.lang.Double")) {
                        // Primitive != on doubles, so NaN != NaN is true and 0.0 != -0.0 is false.
                        result = new Boolean(leftDouble.doubleValue() != rightDouble.doubleValue());
                    } else if (leftClass.equalsIgnoreCase("java.lang.Boolean")) {
                        result = new Boolean(leftBoolean.booleanValue() != rightBoolean.booleanValue());
                    } else if (leftClass.equalsIgnoreCase("java.lang.String")) {
                        // Negated case-sensitive equals, e.g. 'a' and 'A' give true.
                        result = new Boolean(!leftString.equals(rightString));
                    }
                } else if (leftLong != null && rightDouble != null) {
                    // The long is widened to double, e.g. 2 and 2.5 give true, 2 and 2.0 give
                    // false.
                    result = new Boolean(leftLong.doubleValue() != rightDouble.doubleValue());
                } else if (leftDouble != null && rightLong != null) {
                    result = new Boolean(leftDouble.doubleValue() != rightLong.doubleValue());
                } else {
                    // Other mismatched types give false here, just as in EqualNode. So for such
                    // operands, "not equal" and "equal" both report false.
                    result = new Boolean(false);
                }

                stack.push(result);

                if (Trace.getLevel() == 1) { 
                   Trace.trace("IMNotEqualsNode.interpret(): the return value is " + result);
                   Trace.trace("IMNotEqualsNode.interpret(): leave method");
                }
        } catch (Exception e) {
                // Exceptions, such as one from calling getClass on a popped null, are printed to
                // standard error and replaced by a NullBooleanValue, so the parent still has one
                // value to pop.
                System.err.println("Exception caught " + e);
                e.printStackTrace();
                stack.push(new NullBooleanValue());
        }
}
}
