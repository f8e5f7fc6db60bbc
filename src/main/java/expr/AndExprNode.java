/*
 * Evaluates a logical AND node over the shared evaluation stack: both children push their values,
 * the two results are popped, and one Boolean or NullBooleanValue is pushed back. NullBooleanValue
 * stands for an unknown truth value, so a false operand still decides the result while a true one
 * leaves it unknown. Operands that are neither Boolean nor NullBooleanValue, and any other
 * failure, end in the catch, which pushes a NullBooleanValue.
 */
package expr;

import java.util.Hashtable;
import java.util.Stack;

public class AndExprNode extends BaseNode {
/**
 *  A constructor, which only takes the type of the node.
 *
 *  param  t  the node type
 */
public AndExprNode(int t) {
        super(t);
}
/**
 *  Another constuctor, which takes the SqlParser object as its parameter.
 *
 *  param  p  the SqlParser object
 *  param  t  the node type
 */
public AndExprNode(SqlParser p, int t) {
        super(p, t);
}
/**
 *  The node's dump method.
 *
 *  param  s  a string
 */
public void dump(String s) {
        if (Trace.getLevel() == 1) { 
          Trace.trace("IMAndExprNode.dump(): enther method");
          super.dump(s);
          Trace.trace("IMAndExprNode.dump(): leave method");
        }
}
/**
 * Evaluates both children and pushes their logical AND, using three-valued
 * logic when an operand is null.
 */
public void interpret(Stack stack, Hashtable htFieldValue) {
        try {
                if (Trace.getLevel() == 1) {  
                   Trace.trace("IMAndExprNode.interpret(): enter method");
                }
                
                // Both children are evaluated every time, even when the left one turns out false;
                // there is no short-circuit.
                getChild(0).interpret(stack, htFieldValue);
                getChild(1).interpret(stack, htFieldValue);

                Object leftObject = null;  
                Object rightObject = null;
                Boolean leftBoolObject = null;
                Boolean rightBoolObject = null;

                // Right is popped first because the second child pushed it last.
                rightObject = stack.pop();
                leftObject = stack.pop();

                String leftClass = leftObject.getClass().getName();
                String rightClass = rightObject.getClass().getName();
 
                // Truth table for unknowns: null with null gives null, null with false gives
                // false, null with true gives null; two plain Booleans go to the final else.
                if (leftClass.equalsIgnoreCase(nullBooleanClass) &&
                    rightClass.equalsIgnoreCase(nullBooleanClass)) {
                   NullBooleanValue result = new NullBooleanValue();
                   stack.push(result);
                   if (Trace.getLevel() == 1) { 
                      Trace.trace("IMAndExprNode.interpret(): two null leads to null");
                   }
                } else if (leftClass.equalsIgnoreCase(nullBooleanClass) &&
                           rightClass.equalsIgnoreCase("java.lang.Boolean")) {
                           // The right side is a known Boolean here, so its value alone decides:
                           // false forces false whatever the unknown left side would be.
                           if (((Boolean)rightObject).booleanValue() == false) {
                               stack.push(new Boolean(false));
                               if (Trace.getLevel() == 1) { 
                                  Trace.trace("IMAndExprNode.interpret(): one null one false leads to false");
                               }
                           } else {
                               stack.push(new NullBooleanValue());
                               if (Trace.getLevel() == 1) { 
                                  Trace.trace("IMAndExprNode.interpret(): one null one true leads to null");
                               }
                           }
                } else if (leftClass.equalsIgnoreCase("java.lang.Boolean") &&
                           rightClass.equalsIgnoreCase(nullBooleanClass)) {
                           // Mirror of the branch above with the sides swapped; AND is symmetric,
                           // so the results match.
                           if (((Boolean)leftObject).booleanValue() == false) {
                              stack.push(new Boolean(false));
                              if (Trace.getLevel() == 1) { 
                                 Trace.trace("IMAndExprNode.interpret(): one null one false leads to false");
                              }
                           } else {
                              stack.push(new NullBooleanValue());
                              if (Trace.getLevel() == 1) { 
                                 Trace.trace("IMAndExprNode.interpret(): one null one true leads to null");
                              }
                           }
                } else {
                   // Both operands are assumed Boolean here; any other type throws
                   // ClassCastException. The catch then pushes an unknown result.
                   leftBoolObject = (Boolean)leftObject;
                   rightBoolObject = (Boolean)rightObject;
                   // The else is also reached when a NullBooleanValue meets a non-Boolean, e.g. a
                   // Long; one of the casts above then throws before this line and the catch
                   // supplies the result.
                   Boolean val = new Boolean(leftBoolObject.booleanValue() && rightBoolObject.booleanValue());
                   stack.push(val);

                   if (Trace.getLevel() == 1) { 
                    Trace.trace("IMAndExprNode.interpret(): two boolean leads to " + val);
                   }
                }

                if (Trace.getLevel() == 1) {  
                   Trace.trace("IMAndExprNode.interpret(): leave method"); 
                }

        } catch (Exception e) {
                // The exception goes to standard error, and the pushed NullBooleanValue leaves the
                // parent one value to pop.
                System.err.println("Exception caught " + e);
                e.printStackTrace();
                stack.push(new NullBooleanValue());
        }
}
}
