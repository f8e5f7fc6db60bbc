/*
 * Applies a unary sign to the value its single child leaves on the shared expression stack.
 * interpret evaluates child 0, pops the result, and pushes a new value of the same type, negated
 * for Long and Double when negative is set. A NullBooleanValue passes through as a new
 * NullBooleanValue. Boolean and String values are copied unchanged whatever the flag.
 */
package expr;

import java.util.Hashtable;
import java.util.Stack;

public class UnaryExprNode extends BaseNode
{
        private boolean negative = false;

        public UnaryExprNode( int type )
        {
                super(type);
        }

        public UnaryExprNode( SqlParser parser, int type )
        {
                super( parser, type );
        }

        /**
         * Output, including the superclass dump, appears only when the trace level is exactly 1.
         */
        public void dump( String indentation )
        {
                if( Trace.getLevel() == 1 )
                {
                    Trace.trace("IMUnaryExprNode.dump(): enter method");

                    Trace.trace("IMUnaryExprNode.dump(): isNegative value: " + negative);

                    super.dump( indentation );
                    Trace.trace("IMUnaryExprNode.dump(): leave method");
                }
        }

        public void interpret( Stack Expr_Stack, Hashtable parameters)
        {
                try
                {

                    if( Trace.getLevel() == 1 )
                    {

                        Trace.trace("IMUnaryExprNode.interpret(): enter method");
                    }
                    Object Evalue = null;
                    Object tempObj = null;

                    Object exprVal = null;
                    Object Lvalue = null;
                    Object Rvalue = null;

                    // Only one value is popped after the child runs, so whatever the child pushed
                    // last becomes the operand.
                    getChild(0).interpret( Expr_Stack, parameters);

                    /*
                     * retrieve the value of the expression from the stack.
                     */
                    exprVal = Expr_Stack.pop();

                    // The match is on the exact runtime class name. A popped null throws here and
                    // ends in the catch.
                    if( exprVal.getClass().getName().equalsIgnoreCase("expr.NullBooleanValue") )
                    {
                        if( Trace.getLevel() == 1 )
                        {
                            Trace.trace("IMUnaryExprClauseNode.interpret(): a null value is returned");
                        }
                        NullBooleanValue nbValue = new NullBooleanValue();
                        Expr_Stack.push( nbValue );

                        if( Trace.getLevel() == 1 )
                        {
                            Trace.trace("IMUnaryExprClauseNode.interpret(): leave method");
                        }
                        return;
                   }

                   if( exprVal.getClass().getName().equalsIgnoreCase("java.lang.Long") == true )
                   {
                        Long ret = null;

                        if( negative )
                        {
                            // Negation wraps within the long range: -Long.MIN_VALUE is
                            // Long.MIN_VALUE again, so -9223372036854775808 comes back unchanged.
                            ret = new Long (-((Long)exprVal).longValue() );
                        }
                        else
                        {
                            ret = new Long(((Long)exprVal).longValue());
                        }
                        Expr_Stack.push( ret );
                    }
                    else
                    if( exprVal.getClass().getName().equalsIgnoreCase("java.lang.Double") == true )
                    {
                            Double ret = null;
                            if( negative )
                            {
                            // Negating a double only flips its sign, so 0.0 becomes -0.0 and NaN
                            // stays NaN.
                            ret = new Double(-((Double)exprVal).doubleValue() );
                            }
                            else
                            {
                            ret = new Double( ((Double)exprVal).doubleValue() );
                            }
                            Expr_Stack.push( ret );
                    }
                    else
                    if( exprVal.getClass().getName().equalsIgnoreCase("java.lang.Boolean") == true )
                    {
                            Boolean ret = null;
                            // The negative flag is ignored here, so a Boolean operand with
                            // negative set comes back unchanged.
                            ret = new Boolean ( ((Boolean)exprVal).booleanValue() );
                            Expr_Stack.push( ret );
                    }
                    else
                    if( exprVal.getClass().getName().equalsIgnoreCase("java.lang.String") == true )
                    {
                            // Strings also ignore the flag and are pushed as a new String with the
                            // same characters.
                            String ret = new String( (String)exprVal );
                            Expr_Stack.push( ret );
                    }

                    // A value of any other class, such as an Integer, matches no branch and
                    // nothing is pushed, so the stack ends one entry shorter than before this node
                    // ran.
                    if( Trace.getLevel() == 1 )
                    {
                        Trace.trace("IMUnaryExprNode.interpret(): leave method");
                    }
               }
               catch( Exception e )
               {
                    // Unlike the IN node, this catch pushes no result, so a failure leaves the
                    // stack without this node's value.
                    System.err.println("Exception caught " + e );
                    e.printStackTrace();
               }
        }

        /**
         * interpret reads this flag on every call, and only Long and Double results depend on it.
         */
        public void setNegative( boolean negative )
        {
                this.negative = negative;
        }
}
