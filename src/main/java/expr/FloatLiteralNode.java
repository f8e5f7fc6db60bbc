/*
 * Holds a floating-point literal of an expression tree: setValue parses its text once, and
 * interpret pushes the stored value onto the work stack as a Double, so arithmetic and comparison
 * nodes treat it as a double operand.
 */
package expr;

import java.util.Hashtable;
import java.util.Stack;

public class FloatLiteralNode extends BaseNode  {
	private double value = 0.0;
	
	public FloatLiteralNode(int tfID) {
		super(tfID);
	}

	public FloatLiteralNode(SqlParser iParser, int tfID) {
		super(iParser, tfID);
	}
	
	public void dump(String tfIndent) {
		if ( Trace.getLevel() == 1 ) {
			Trace.trace("IMFloatPointLiteralNode.dump(): enter method");
			Trace.trace("IMFloatPointLiteralNode.dump(): " + "value of float point is " + value);
		
			super.dump(tfIndent);
		
			Trace.trace("IMFloatPointLiteralNode.dump(): leave method");
		}
	}
	

	public double getValue() {
		return value;
	}

	public void interpret(Stack tfStack, Hashtable tfClientProperties) {
		try {		
			if ( Trace.getLevel() == 1 ) {
				Trace.trace("IMFloatPointLiteralNode.interpret(): " + "enter method");
			}
			Double fo_dValue;
			
			fo_dValue = new Double(value);
			tfStack.push(fo_dValue);
			
			if ( Trace.getLevel() == 1 ) {
				Trace.trace("IMFloatPointLiteralNode.interpret(): " + "the double value being pushed into the stack is " + fo_dValue);
				Trace.trace("IMFloatPointLiteralNode.interpret(): " + "leave method");
			}
		} catch (Exception tfe) {
			System.err.println("Exception caught " + tfe);
			tfe.printStackTrace();
		}
	}

	/**
	 * Double.parseDouble accepts forms such as "1.5", "2e3" or "3"; text it cannot parse throws
	 * NumberFormatException to the caller and leaves the previous value, which is 0.0 by default.
	 */
	public void setValue(String tfValue) {
		value = Double.parseDouble(tfValue);
	}
}
