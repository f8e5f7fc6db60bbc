/*
 * Looks up a named property in the client's property table and pushes one normalized value onto
 * the work stack. Byte, Short and Integer are widened to Long, and Float to Double. Long, Double,
 * Boolean and String are pushed unchanged, so operator nodes mostly deal with Long, Double,
 * Boolean, String and NullBooleanValue. A missing property, or one whose class name matches the
 * JMSNull type, is pushed as a NullBooleanValue, which the operator nodes check for before
 * computing. The name must be set through setName before interpret runs.
 */
package expr;

import java.util.Hashtable;
import java.util.Stack;

public class IdentifierNode extends BaseNode {

	/**
	 * Key used for the property lookup; it stays null until setName is called, and Hashtable.get
	 * throws NullPointerException on a null key.
	 */
	private String name = null;
	
	public IdentifierNode(int tfID) {
		super(tfID);
	}

	public IdentifierNode(SqlParser iParser, int tfID) {
		super(iParser, tfID);
	}
	
	public void dump(String tfIndent) {
		if ( Trace.getLevel() == 1 ) {
			System.out.println("IMIdentifierNode.dump(): enter method");
		
			System.out.println("IMIdentifierNode.dump(): " + "The variable name is " + name);
		
			super.dump(tfIndent);
		
			System.out.println("IMIdentifierNode.dump(): leave method");
		}
	}

	public String getName() {
		return name;
	}


	//---------------------------------------------------------------------------------
	// A value of an identifier is pushed into the stack. e.g. a double, long integer,
	// string or boolean.
	//---------------------------------------------------------------------------------
	public void interpret(Stack tfStack, Hashtable tfClientProperties) {
		
		// An exception in this block is printed and nothing is pushed for this node, whereas the
		// operator nodes push a NullBooleanValue in their catch.
		try {		
			if ( Trace.getLevel() == 1 ) {
				Trace.trace("IMIdentifierNode.interpret(): " + "enter method");
			}
			
			//---------------------------------------------
			// Declare local variables.
			//---------------------------------------------
			Object fo_value = null;
			Object fo_oValue1 = null, fo_oValue2 = null, fo_oValue3 = null;
			Double fo_dValue = null, fo_dValue1 = null, fo_dValue2 = null, fo_dValue3 = null;
			Long fo_lValue = null, fo_lValue1 = null, fo_lValue2 = null, fo_lValue3 = null;
			Float fo_fValue = null;
			Short fo_sValue = null;
			Byte fo_bValue = null;
			Integer fo_iValue =	null;
			Boolean fo_bValue1 = null, fo_bValue2 = null, fo_bValue3 = null;
			String fo_sValue1 = null, fo_sValue2 = null, fo_sValue3 = null;
			
			//--------------------------------------------------------------------------------------------------
			// Search the client's property hashtable for a name of the property,
			// if it's not found or it's a null property in client then push a null boolean value to the stack.
			//--------------------------------------------------------------------------------------------------
			if ( ( fo_value = tfClientProperties.get(name)) == null) {
				NullBooleanValue fo_nbTmp = new NullBooleanValue();
					
				if ( Trace.getLevel() == 1 ) {
					Trace.trace("IMIdentifierNode.interpret(): " + "property is not defined");
				}
				tfStack.push(fo_nbTmp);
			} else if ( fo_value.getClass().getName().equalsIgnoreCase( "com.inprise.visimessage.common.message.JMSNull" ) ) {
				NullBooleanValue fo_nbTmp = new NullBooleanValue();
					
				if ( Trace.getLevel() == 1 ) {
					Trace.trace("IMIdentifierNode.interpret(): " + "property is null");
				}
				
				tfStack.push(fo_nbTmp);
			} else if ( fo_value.getClass().getName().equalsIgnoreCase("java.lang.Byte") ) {
				// value is a byte represented by a long integer
				
				fo_bValue = (Byte)fo_value;
				// A Byte of -5 is pushed as the Long -5, so a parent arithmetic node takes its
				// long-by-long path.
				fo_lValue = new Long(fo_bValue.longValue());
				
				if ( Trace.getLevel() == 1 ) {
					Trace.trace("IMIdentifierNode.interpret(): " + "a byte is converted into long");
					Trace.trace("IMIdentifierNode.interpret(): " + "the value is " + fo_lValue);
				}
				
				tfStack.push(fo_lValue);
			
			}	else if ( fo_value.getClass().getName().equalsIgnoreCase("java.lang.Short") ) {
				// value is a short represented by a long integer
				
				fo_sValue = (Short)fo_value;
				fo_lValue = new Long(fo_sValue.longValue());
				
				if ( Trace.getLevel() == 1 ) {
					Trace.trace("IMIdentifierNode.interpret(): " + "a short is converted into long");
					Trace.trace("IMIdentifierNode.interpret(): " + "the value is " + fo_lValue);
				}
				
				tfStack.push(fo_lValue);
			} else if ( fo_value.getClass().getName().equalsIgnoreCase("java.lang.Integer") ) {
				// value is an integer represented by a long integer
				
				fo_iValue = (Integer)fo_value;
				fo_lValue = new Long(fo_iValue.longValue());
				
				if ( Trace.getLevel() == 1 ) {
					Trace.trace("IMIdentifierNode.interpret(): " + "a integer is converted into long");
					Trace.trace("IMIdentifierNode.interpret(): " + "the value is " + fo_lValue);
				}

				tfStack.push(fo_lValue);
			} else if ( fo_value.getClass().getName().equalsIgnoreCase("java.lang.Long") ) {
				// value is a long integer

				fo_lValue = (Long)fo_value;

				if ( Trace.getLevel() == 1 ) {
					Trace.trace("IMIdentifierNode.interpret(): " + "a long is converted into long");
					Trace.trace("IMIdentifierNode.interpret(): " + "the value is " + fo_lValue);
				}

				tfStack.push(fo_lValue);
			} else if ( fo_value.getClass().getName().equalsIgnoreCase("java.lang.Float")) {
				// value is a float represented by a double float point
				
				fo_fValue = (Float)fo_value;
				// Widening keeps the float's binary value, so a Float of 0.1f is pushed as about
				// 0.10000000149 rather than 0.1.
				fo_dValue = new Double(fo_fValue.doubleValue());
				
				if ( Trace.getLevel() == 1 ) {
					Trace.trace("IMIdentifierNode.interpret(): " + "a float is converted into double");
					Trace.trace("IMIdentifierNode.interpret(): " + "the value is " + fo_dValue);
				}
				
				tfStack.push(fo_dValue);
			} else if ( fo_value.getClass().getName().equalsIgnoreCase("java.lang.Double") ) {

				fo_dValue = (Double)fo_value;

				if ( Trace.getLevel() == 1 ) {
					Trace.trace("IMIdentifierNode.interpret(): " + "a double is converted into double");
					Trace.trace("IMIdentifierNode.interpret(): " + "the value is " + fo_dValue);
				}
				
				tfStack.push(fo_dValue);
			} else if ( fo_value.getClass().getName().equalsIgnoreCase("java.lang.Boolean") ) {
				// value is a boolean

				fo_bValue1 = (Boolean)fo_value;
				
				if ( Trace.getLevel() == 1 ) {
					Trace.trace("IMIdentifierNode.interpret(): " + "a boolean is converted into boolean");
					Trace.trace("IMIdentifierNode.interpret(): " + "the value is " + fo_bValue1);
				}
				
				tfStack.push(fo_bValue1);
			} else if ( fo_value.getClass().getName().equalsIgnoreCase("java.lang.String") ) {
				fo_sValue1 = (String)fo_value;

				if ( Trace.getLevel() == 1 ) {
					Trace.trace("IMIdentifierNode.interpret(): " + "a string is converted into string");
					Trace.trace("IMIdentifierNode.interpret(): " + "the value is " + fo_sValue1);
				}
				
				tfStack.push(fo_sValue1);
			} else {
				if ( Trace.getLevel() == 1 ) {
					Trace.trace("IMIdentifierNode.interpret(): " + "unknown data type");
				}
			}

			if ( Trace.getLevel() == 1 ) {
				Trace.trace("IMIdentifierNode.interpret(): " + "leave method");
			}
		} catch (Exception tfe) {
			System.err.println("Exception caught " + tfe);
			tfe.printStackTrace();
		}
	}

	/**
	 * The name is used as the exact Hashtable key, so "Price" and "price" name different
	 * properties.
	 */
	public void setName(String tfName) {
		name = tfName;
	}
}
