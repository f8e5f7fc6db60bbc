package expr;

import java.util.Hashtable;
import java.util.Stack;

/**
 * Leaf node holding the raw quoted text of a string literal.
 */
public class StringLiteralNode extends BaseNode {
private String value = null;
/**
 *  A constructor that only takes the node type.
 *
 *  param  t  the node type
 */
public StringLiteralNode(int t) {
        super(t);
}
/**
 *  A constructor that takes the SqlParser object as its parameter.
 *
 *  param  p  the SqlParser object
 *  param  t  the node type
 */
public StringLiteralNode(SqlParser p, int t) {
        super(p, t);
}
/**
 *  The node's dump method
 *
 *  param  s  a string
 */
public void dump(String s) {
        if (Trace.getLevel() == 1) { 
           Trace.trace("IMStringLiteral.dump(): enter method");
           Trace.trace("IMStringLiteral.dump(): the string literal is: " + value);
           super.dump(s);
           Trace.trace("IMStringLiteral.dump(): leave method");
        }
}
/**
 *  Returns the string value for this node.
 *
 *  return   value of the node
 */
public String getValue() {
        return value;
}
/**
 * Pushes the unquoted string literal onto the stack.
 */
public void interpret(Stack stack, Hashtable htFieldValue) {
        try {                                                  
           if (Trace.getLevel() == 1) { 
              Trace.trace("IMStringLiteralNode.interpret(): enter method");
           }

           // The pushed value is the unquoted form, while getValue() still returns the raw text.
           String input = unquote(value); 
           stack.push(input);

           if (Trace.getLevel() == 1) { 
              Trace.trace("IMStringLiteralNode.interpret(): the string being pushed into stack is " + input);
              Trace.trace("IMStringLiteralNode.interpret(): leave method");
           }

        } catch (Exception e) {
                System.err.println("Exception caught " + e);
                e.printStackTrace();
        }

}
/**
 *  Sets the string value for this node.
 *
 *  param  s  the string value for the node
 */
public void setValue(String s) {
        value = s;
}
/**
 *  A method that takes off the single quote in a string literal and replace
 *  the double quote by a single quote.
 *
 *  param  pattern  a string
 *  return          a newly constructed string
 */
private String unquote(String pattern) {
        // Drops the first and last characters and collapses each doubled quote to one. For
        // example, 'it''s' becomes it's.
        try {
                if (Trace.getLevel() == 1) { 
                   Trace.trace("IMStringLiteralNode.trimString(): enter method");
                }

                if (pattern == null) {
                   if (Trace.getLevel() == 1) { 
                      Trace.trace("IMStringLiteralNode.trimString(): the pattern is a null string");
                   }
                   // A null value makes interpret push null onto the stack.
                   return null;
                }

                String res = new String();
                // The first and last characters are skipped without being checked. Input shorter
                // than two characters gives an empty string.
                for (int i = 1; i < pattern.length() - 1; i++) {
                  if (pattern.charAt(i) == '\'') {
                      // Skips the quote and keeps the character after it. A lone quote therefore
                      // keeps its following character and drops the quote.
                      i++;
                      res = res.concat(new Character(pattern.charAt(i)).toString());
                   } else {
                      res = res.concat(new Character(pattern.charAt(i)).toString());
                   }
                }

                if (Trace.getLevel() == 1) { 
                   Trace.trace("IMStringLiteralNode.trimString(): the trimed string is " + res);
                   Trace.trace("IMStringLiteralNode.trimString(): leave method");
                }
                return res;
        } catch (Exception e) {
                System.err.println("Exception caught " + e);
                e.printStackTrace();
                return null;
        }
}
}
