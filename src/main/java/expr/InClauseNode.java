/*
 * Evaluates an IN test on a shared expression stack. Child 0 pushes the identifier's value and
 * child 1 pushes an array of strings; interpret then pops both and pushes one Boolean. It pushes a
 * NullBooleanValue instead when the identifier evaluates to one or when evaluation throws. The
 * notValue flag negates the test, but only for definite results.
 */
package expr;

import java.util.Hashtable;
import java.util.Stack;

public class InClauseNode extends BaseNode
{
        private boolean        notValue = false;

        public InClauseNode( int type )
        {
                super( type );
        }

        public InClauseNode( SqlParser parser, int type )
        {
                super(parser, type);
        }

        public void dump( String indentation )
        {
                // Output appears only when the trace level is exactly 1; at any other level dump
                // does nothing, not even the superclass dump.
                if( Trace.getLevel() == 1 )
                {
                    Trace.trace("IMInClauseNode.dump(): enther method");

                    Trace.trace("IMInClauseNode.dump(): not value: " + notValue );

                    IdentifierNode identifierNode = (IdentifierNode)this.getChild(0);
                    Trace.trace("IMInClauseNode.dump(): identifier is: " + identifierNode.getName());

                    LValueListNode lValueListNode = (LValueListNode)this.getChild(1);
                    for( int i = 0; i < lValueListNode.getCount(); i++ )
                    {
                        StringLiteralNode stringLiteralNode = (StringLiteralNode)lValueListNode.getChild(i);
                        Trace.trace("IMInClauseNode.dump(): value in the valuelist: " + stringLiteralNode.getValue() );
                    }
                    super.dump( indentation );
                    Trace.trace("IMInClauseNode.dump(): leave method");
                }
        }

        public void interpret( Stack Expr_Stack, Hashtable parameters)
        {
          try
          {
                if( Trace.getLevel() == 1 )
                {
                    Trace.trace("IMInClauseNode.interpret(): enter method");
                }
                Object Evalue = null;
                Object tempObj = null;

                Object exprVal = null;
                Boolean retVal = null;

                int count = ((LValueListNode)getChild(1)).getCount();

                /*
                 * Get the identifier
                 */
                String[] values = new String[count];

                // Child 0 is evaluated before child 1, so the list result lies on top of the stack
                // and is popped first.
                getChild(0).interpret( Expr_Stack, parameters);

                getChild(1).interpret( Expr_Stack, parameters);

                /*
                 * retrieve the value of the lValueList from the stack.
                 */
                exprVal = Expr_Stack.pop();
                values = (String[])exprVal;

                /*
                 * retrieve the value of the identifier from the expression stack
                 * The value on the expression stack must be a string, so cast it to String
                 */
                exprVal = Expr_Stack.pop();
                // Matches the exact runtime class name. An unknown identifier returns before
                // notValue is applied, so x NOT IN ('a') with x unknown stays unknown.
                if( exprVal.getClass().getName().equalsIgnoreCase("expr.NullBooleanValue") == true )
                {
                    if( Trace.getLevel() == 1 )
                    {
                        Trace.trace("IMInClauseNode.interpret(): a null value is returned");
                    }
                    NullBooleanValue nbValue = new NullBooleanValue();
                    Expr_Stack.push( nbValue );

                    if( Trace.getLevel() == 1 )
                    {
                        Trace.trace("IMInClauseNode.interpret(): leave method");
                    }
                    return;
                }

                // A non-null identifier value must be a String, otherwise the cast throws and
                // the catch pushes an unknown result.
                String value = (String)exprVal;
                // Compares with String.equals, which is case-sensitive, and stops at the first
                // hit: value "b" against {"a","b"} matches at j = 1. The loop bound is count from
                // the list node, not values.length.
                for( int j = 0; j < count; j ++ )
                {
                    if( value.equals( values[j] ) )
                    {
                        retVal = new Boolean( true );
                        break;
                    }
                }

                if( retVal == null )
                    retVal = new Boolean( false );

                // The flip comes after the search, so with notValue set, "b" gives false and "c"
                // gives true.
                if( notValue )
                {
                    retVal = new Boolean( !retVal.booleanValue());
                }

                Expr_Stack.push( retVal );
                if( Trace.getLevel() == 1 )
                {
                    Trace.trace("IMInClauseNode.interpret(): the result is " + retVal );
                    Trace.trace("IMInClauseNode.interpret(): leave method");
                }
          }
          catch( Exception e )
          {
                    // Any failure, such as a popped null or a non-String identifier, is printed
                    // and replaced by a pushed NullBooleanValue. The caller therefore gets an
                    // unknown result instead of an exception.
                    System.err.println("Exception caught " + e );
                    e.printStackTrace();
                    Expr_Stack.push(new NullBooleanValue());
          }
        }

        /**
         * interpret reads this flag on every call, so it must be set before evaluation.
         */
        public void setNotValue( boolean notValue )
        {
                this.notValue = notValue;
        }
}
