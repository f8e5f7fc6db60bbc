package expr;

import java.util.Hashtable;
import java.util.Stack;

/**
 * Binary multiplication node; it follows the same operand order, null-marker and type-mixing rules
 * as the division node.
 */
public class MultiplyExprNode extends BaseNode {

	public MultiplyExprNode(int tfID) {
		super(tfID);
	}

	public MultiplyExprNode(SqlParser iParser, int tfID) {
		super(iParser, tfID);
	}
	
	public void dump(String tfIndent) {
		if ( Trace.getLevel() == 1 ) {
			Trace.trace("IMMultiplyExprNode.dump(): enter method");
		
			super.dump(tfIndent);
		
			Trace.trace("IMMultiplyExprNode.dump(): leave method");
		}
	}
	
	public void interpret(Stack tfStack, Hashtable tfClientProperties) {
		
		Double fo_dValue1 = null, fo_dValue2 = null, fo_dValue3 = null;
	
		Long fo_lValue1 = null, fo_lValue2 = null, fo_lValue3 = null;
	
		Object fo_oValue1 = null, fo_oValue2 = null, fo_oValue3 = null;
		
		Long fo_lResult = null;
		Double fo_dResult = null;
		
		String fo_sClassName1, fo_sClassName2;

		try {
		
			// Interpret two operands
			getChild(0).interpret(tfStack, tfClientProperties);
			getChild(1).interpret(tfStack, tfClientProperties);

			// The right operand is on top of the stack, the left one below it
			fo_oValue1 = tfStack.pop();
			fo_oValue2 = tfStack.pop();
		
			// Determine the type of each operand
			fo_sClassName1 = fo_oValue2.getClass().getName();
			fo_sClassName2 = fo_oValue1.getClass().getName();
			
			// if either fo_oValue2 or fo_oValue1 is null, push a NULL value to tfStack and return
			if ( fo_sClassName1.equalsIgnoreCase("expr.NullBooleanValue")
				|| fo_sClassName2.equalsIgnoreCase("expr.NullBooleanValue") ) {
				
				
				if (  Trace.getLevel() == 1 ) {
					Trace.trace("IMMultiplyExprNode.interpret(): a null value is returned");
				}
				
				tfStack.push(new NullBooleanValue());
				
				if ( Trace.getLevel() == 1 ) {
					Trace.trace("IMMultiplyExprNode.interpret(): leave method");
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
				
			// Non-Long operands are cast to Double; any other type throws, and the catch pushes a
			// null value.
			if ( fo_sClassName2.equalsIgnoreCase("java.lang.Long") )
				fo_lValue1 = (Long)fo_oValue1;
			else
				fo_dValue1 = (Double)fo_oValue1;

			//---------------------------------------------------------------------------------------------------
			// Now multiplies two long integer and push the result to the stack as a long integer
			// or multiplies a double & a long or multiplies two double values; and push the result to the stack
			// as a double value.
			//---------------------------------------------------------------------------------------------------
			if ( fo_sClassName1.equalsIgnoreCase("java.lang.Long") 
				&& fo_sClassName2.equalsIgnoreCase("java.lang.Long") ) {
				
				// Long multiplication wraps silently on overflow, so Long.MAX_VALUE * 2 gives -2
				// without any error.
				fo_lResult = new Long(fo_lValue2.longValue()*fo_lValue1.longValue());
				tfStack.push(fo_lResult);
				
				if ( Trace.getLevel() == 1 ) {
					Trace.trace("IMMultiplyExprNode.interpret(): " + "result is " + fo_lResult.longValue());
					Trace.trace("IMMultiplyExprNode.interpret(): " + "a long result is pushed back to stack");
				}

			} else if ( fo_sClassName1.equalsIgnoreCase("java.lang.Long") 
							&& fo_sClassName2.equalsIgnoreCase("java.lang.Double") ) {
					
				// Any Double operand makes the product a Double, so 3 * 0.5 gives 1.5.
				fo_dResult = new Double(fo_lValue2.longValue()*fo_dValue1.doubleValue());
				tfStack.push(fo_dResult);
				
				if ( Trace.getLevel() == 1 ) {
					Trace.trace("IMMultiplyExprNode.interpret(): " + "result is " + fo_dResult.doubleValue());
					Trace.trace("IMMultiplyExprNode.interpret(): " + "a double result is pushed back to stack");
				}
			} else if ( fo_sClassName1.equalsIgnoreCase("java.lang.Double") 
						&& fo_sClassName2.equalsIgnoreCase("java.lang.Long") ) {
						
				fo_dResult = new Double(fo_dValue2.doubleValue()*fo_lValue1.longValue());
				tfStack.push(fo_dResult);
				
				if ( Trace.getLevel() == 1 ) {
					Trace.trace("IMMultiplyExprNode.interpret(): " + "result is " + fo_dResult.doubleValue());
					Trace.trace("IMMultiplyExprNode.interpret(): " + "a double result is pushed back to stack");
				}
			} else if ( fo_sClassName1.equalsIgnoreCase("java.lang.Double") 
							&& fo_sClassName2.equalsIgnoreCase("java.lang.Double") ) {
					
				fo_dResult = new Double(fo_dValue2.doubleValue()*fo_dValue1.doubleValue());
				tfStack.push(fo_dResult);
				
				if ( Trace.getLevel() == 1 ) {
					Trace.trace("IMMultiplyExprNode.interpret(): " + "result is " + fo_dResult.doubleValue());
					Trace.trace("IMMultiplyExprNode.interpret(): " + "a double result is pushed back to stack");
				}
			}
		} catch (Exception tfe) {
			System.err.println("Exception caught " + tfe);
			tfe.printStackTrace();
			tfStack.push(new NullBooleanValue());
		}
	}
}
