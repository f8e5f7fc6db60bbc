/*
 * Evaluates a less-than comparison: both children are interpreted first, their two results are
 * popped, and one result is pushed in their place. A NullBooleanValue from either side becomes the
 * result. Two Longs or two Doubles compare numerically, and a Long against a Double is widened to
 * double. Booleans, Strings and any other mix of types yield false. An exception during evaluation
 * is printed, and a NullBooleanValue is pushed as this node's result.
 */
package expr;

import java.util.Hashtable;
import java.util.Stack;

public class LessNode extends BaseNode {

	public LessNode(int tfID) {
		super(tfID);
	}

	public LessNode(SqlParser iParser, int tfID) {
		super(iParser, tfID);
	}
	
	public void dump(String tfIndent) {
		if ( Trace.getLevel() == 1 ) {
			Trace.trace("IMLessNode.dump(): enter method");
		
			super.dump(tfIndent);
		
			Trace.trace("IMLessNode.dump(): leave method");
		}
	}
	
	public void interpret(Stack tfStack, Hashtable tfClientProperties) {
		try {
			if ( Trace.getLevel() == 1 ) {
				Trace.trace("IMLessNode.interpret(): enter method");
			}

			Double fo_dValue1 = null, fo_dValue2 = null, fo_dValue3 = null;
			Long fo_lValue1 = null, fo_lValue2 = null, fo_lValue3 = null;
			Boolean fo_bValue1 = null, fo_bValue2 = null, fo_bValue3 = null;
			String fo_sValue1 = null, fo_sValue2 = null, fo_sValue3 = null;
			Object fo_oValue1 = null, fo_oValue2 = null, fo_oValue3 = null;
			String fo_sClassName1, fo_sClassName2;
		
			// Interpret two operands
			getChild(0).interpret(tfStack, tfClientProperties);
			// The left child runs first, so its value lies below the right child's value; swapping
			// these two calls would reverse the comparison.
			getChild(1).interpret(tfStack, tfClientProperties);

			// The right operand is on top of the stack, the left one below it
			fo_oValue1 = tfStack.pop();
			// After these pops, fo_oValue1 holds the right operand and fo_oValue2 the left, so
			// each test below reads as "...2 < ...1".
			fo_oValue2 = tfStack.pop();
		
			// Determine the type of data, and get the value from tfStack.
			fo_sClassName1 = fo_oValue1.getClass().getName();
			fo_sClassName2 = fo_oValue2.getClass().getName();
			
			//--------------------------------------------------------------
			// If either operand is null, push a null value to stack.
			//--------------------------------------------------------------
			if ( fo_sClassName1.equalsIgnoreCase("expr.NullBooleanValue") 
				|| fo_sClassName2.equalsIgnoreCase("expr.NullBooleanValue") ) {
				
				if (  Trace.getLevel() == 1 ) {
					Trace.trace("IMLessNode.interpret(): a null value is returned");
				}
				
				tfStack.push(new NullBooleanValue());
				
				if ( Trace.getLevel() == 1 ) {
					Trace.trace("IMLessNode.interpret(): leave method");
				}
				return;
			}

			// Only the variable matching each operand's class is set and the rest stay null; the
			// mixed-type branches below rely on those nulls to detect a Long paired with a Double.
			if ( fo_sClassName1.equalsIgnoreCase("java.lang.String") )
				fo_sValue1 = (String)fo_oValue1;
			else if ( fo_sClassName1.equalsIgnoreCase("java.lang.Boolean") )
				fo_bValue1 = (Boolean)fo_oValue1;
			else if ( fo_sClassName1.equalsIgnoreCase("java.lang.Long") )
				fo_lValue1 = (Long)fo_oValue1;
			else if ( fo_sClassName1.equalsIgnoreCase("java.lang.Double") )
				fo_dValue1 = (Double)fo_oValue1;

			if ( fo_sClassName2.equalsIgnoreCase("java.lang.String") )
				fo_sValue2 = (String)fo_oValue2;
			else if ( fo_sClassName2.equalsIgnoreCase("java.lang.Boolean") )
				fo_bValue2 = (Boolean)fo_oValue2;
			else if ( fo_sClassName2.equalsIgnoreCase("java.lang.Long") )
				fo_lValue2 = (Long)fo_oValue2;
			else if ( fo_sClassName2.equalsIgnoreCase("java.lang.Double") )
				fo_dValue2 = (Double)fo_oValue2;

			// Same-typed operands are compared as they are; a Long against a Double is widened to
			// double.
			if ( fo_sClassName2.equalsIgnoreCase(fo_sClassName1) ) {
				// Two Booleans or two Strings are never ordered here, so "a" < "b" evaluates to
				// false.
				if ( fo_sClassName2.equalsIgnoreCase("java.lang.Long") )
					fo_bValue3 = new Boolean(fo_lValue2.longValue() < fo_lValue1.longValue());
				else if (  fo_sClassName2.equalsIgnoreCase("java.lang.Double") )
					fo_bValue3 = new Boolean(fo_dValue2.doubleValue() < fo_dValue1.doubleValue());
				else if (  fo_sClassName2.equalsIgnoreCase("java.lang.Boolean") )
					fo_bValue3 = new Boolean(false);
				else if (  fo_sClassName2.equalsIgnoreCase("java.lang.String") )
					fo_bValue3 = new Boolean(false);
			} else if ( fo_lValue2 != null && fo_dValue1 != null ) {
				// With a left Long of 2 and a right Double of 3.0, the classes differ, so this
				// branch computes 2.0 < 3.0 and gives true.
				fo_bValue3 = new Boolean(fo_lValue2.doubleValue() < fo_dValue1.doubleValue());
			} else if ( fo_dValue2 != null && fo_lValue1 != null ) {
				fo_bValue3 = new Boolean(fo_dValue2.doubleValue() < fo_lValue1.doubleValue());
			} else {
			
				//---------------------------------------------------------------------------------------------
				// Operands of other different types never compare as less.
				//---------------------------------------------------------------------------------------------
				
				fo_bValue3 = new Boolean(false);
			}
			
			// This single result replaces the two popped operands, leaving the parent one entry to
			// pop.
			tfStack.push(fo_bValue3);
			
			if ( Trace.getLevel() == 1 ) {
				Trace.trace("IMLessNode.interpret(): " + "the return value is " + fo_bValue3);
				Trace.trace("IMLessNode.interpret(): " + "leave method");
			}
		} catch (Exception tfe) {
			System.err.println("Exception caught " + tfe);
			tfe.printStackTrace();
			// An exception from a child, a pop from an empty stack or a failed cast ends here, and
			// the NullBooleanValue becomes this node's result.
			tfStack.push(new NullBooleanValue());
		}
	}
	
}
