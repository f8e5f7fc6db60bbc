package expr;

import java.util.Hashtable;
import java.util.Stack;

/**
 * Binary division node: evaluates both children onto the shared stack, then replaces the two
 * operands with one quotient, or with a NullBooleanValue when either operand is a null marker.
 */
public class DivideExprNode extends BaseNode {
	
	public DivideExprNode(int tfID) {
		super(tfID);
	}

	public DivideExprNode(SqlParser iParser, int tfID) {
		super(iParser, tfID);
	}
	
	public void dump(String tfIndent) {
		if ( Trace.getLevel() == 1 ) {
			Trace.trace("IMDivideExprNode.dump(): enter method");
		
			super.dump(tfIndent);
		
			Trace.trace("IMDivideExprNode.dump(): leave method");
		}
	}
	
	public void interpret(Stack tfStack, Hashtable tfClientProperties) {
		//---------------------------------------------------------------------------------------
		// Declare local variables
		//---------------------------------------------------------------------------------------
		
		Double fo_dValue1 = null, fo_dValue2 = null, fo_dValue3 = null;
		Long fo_lValue1 = null, fo_lValue2 = null, fo_lValue3 = null;
		
		Object fo_oValue1 = null, fo_oValue2 = null, fo_oValue3 = null;
		
		Long fo_lResult = null;
		Double fo_dResult = null;
		
		String fo_sClassName1, fo_sClassName2;

		try {
		
			// Interpret two operands
			getChild(0).interpret(tfStack, tfClientProperties);
			// Order matters: the left child is pushed first, so after both calls the right operand
			// sits on top of the stack.
			getChild(1).interpret(tfStack, tfClientProperties);

			// The right operand is on top of the stack, the left one below it
			fo_oValue1 = tfStack.pop();
			fo_oValue2 = tfStack.pop();
		
			// Determine the type of each operand
			fo_sClassName1 = fo_oValue2.getClass().getName();
			// fo_sClassName1 names the left operand's class and fo_sClassName2 names the right
			// one, the reverse of the fo_oValue numbering.
			fo_sClassName2 = fo_oValue1.getClass().getName();
			
			// if either fo_oValue2 or fo_oValue1 is null, push a NULL value to tfStack and return
			if ( fo_sClassName1.equalsIgnoreCase("expr.NullBooleanValue")
				|| fo_sClassName2.equalsIgnoreCase("expr.NullBooleanValue") ) {
				
				if (  Trace.getLevel() == 1 ) {
					Trace.trace("IMDivideExprNode.interpret(): a null value is returned");
				}
				
				tfStack.push(new NullBooleanValue());
				
				if ( Trace.getLevel() == 1 ) {
					Trace.trace("IMDivideExprNode.interpret(): leave method");
				}
				
				return;
			}
			
			//-----------------------------------------------------------------------
			// Convert fo_oValue2 and fo_oValue1 to obj. from J2SE lang. package
			//-----------------------------------------------------------------------
			if ( fo_sClassName1.equalsIgnoreCase("java.lang.Long") )
				fo_lValue2 = (Long)fo_oValue2;
			else
				fo_dValue2 = (Double)fo_oValue2;
				
			// Anything that is not a Long is cast to Double here; a String or Boolean operand
			// throws ClassCastException, which the catch below handles by pushing a null value
			// for this node.
			if ( fo_sClassName2.equalsIgnoreCase("java.lang.Long") )
				fo_lValue1 = (Long)fo_oValue1;
			else
				fo_dValue1 = (Double)fo_oValue1;

			//---------------------------------------------------------------------------------------------------
			// Now divides two long integer and push the result to the stack as a long integer
			// or divides a double & a long or divides two double values; and push the result to the stack as a
			// a double value.
			//---------------------------------------------------------------------------------------------------
			if ( fo_sClassName1.equalsIgnoreCase("java.lang.Long") 
				&& fo_sClassName2.equalsIgnoreCase("java.lang.Long") ) {
				
				// Long by Long is integer division that truncates toward zero, so 7 / 2 gives 3
				// and -7 / 2 gives -3; a zero divisor throws ArithmeticException and a null value
				// is pushed instead.
				fo_lResult = new Long(fo_lValue2.longValue()/fo_lValue1.longValue());
				tfStack.push(fo_lResult);
				
				if ( Trace.getLevel() == 1 ) {
					Trace.trace("IMDivideExprNode.interpret(): " + "result is " + fo_lResult.longValue());
					Trace.trace("IMDivideExprNode.interpret(): " + "a long result is pushed back to stack");
				}

			} else if ( fo_sClassName1.equalsIgnoreCase("java.lang.Long") 
							&& fo_sClassName2.equalsIgnoreCase("java.lang.Double") ) {
					
				// Once either side is a Double the division is floating point, so 7 / 2.0 gives
				// 3.5 and dividing by 0.0 yields Infinity or NaN instead of throwing.
				fo_dResult = new Double(fo_lValue2.longValue()/fo_dValue1.doubleValue());
				tfStack.push(fo_dResult);
				
				if ( Trace.getLevel() == 1 ) {
					Trace.trace("IMDivideExprNode.interpret(): " + "result is " + fo_dResult.doubleValue());
					Trace.trace("IMDivideExprNode.interpret(): " + "a double result is pushed back to stack");
				}
			} else if ( fo_sClassName1.equalsIgnoreCase("java.lang.Double") 
						&& fo_sClassName2.equalsIgnoreCase("java.lang.Long") ) {
						
				fo_dResult = new Double(fo_dValue2.doubleValue()/fo_lValue1.longValue());
				tfStack.push(fo_dResult);
				
				if ( Trace.getLevel() == 1 ) {
					Trace.trace("IMDivideExprNode.interpret(): " + "result is " + fo_dResult.doubleValue());
					Trace.trace("IMDivideExprNode.interpret(): " + "a double result is pushed back to stack");
				}
			} else if ( fo_sClassName1.equalsIgnoreCase("java.lang.Double") 
							&& fo_sClassName2.equalsIgnoreCase("java.lang.Double") ) {
					
				fo_dResult = new Double(fo_dValue2.doubleValue()/fo_dValue1.doubleValue());
				tfStack.push(fo_dResult);
				
				if ( Trace.getLevel() == 1 ) {
					Trace.trace("IMDivideExprNode.interpret(): " + "result is " + fo_dResult.doubleValue());
					Trace.trace("IMDivideExprNode.interpret(): " + "a double result is pushed back to stack");
				}
			}
		} catch (Exception tfe) {
			// Errors are printed and a null value is pushed, so the caller still finds one
			// entry for this node on the stack.
			System.err.println("Exception caught " + tfe);
			tfe.printStackTrace();
			tfStack.push(new NullBooleanValue());
		}
	}
}
