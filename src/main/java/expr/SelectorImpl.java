package expr;

import java.io.StringReader;
import java.util.Hashtable;

import javax.jms.Message;

import jms.message.JmsMessage;

/** Implements the {@link Selector2} that is used in conjunction with consumers.
 * This class parses a selector expression and evaluates it against a
 * {@link Hashtable} representation of a message. */
public class SelectorImpl implements Selector2
{

   /** The parser that holds the parsed selector expression. */
   private SqlParser parser = null;

   /** The selector expression text, or null before one has been parsed. */
   String selectorText = null;

   /** Retrieve the selector expression text. */
   public String getSelectorText()
   {
      return selectorText;
   }

   /** Implement {@link Selector2#matches}. */
   public boolean matches(Message message)
   {
      // Evaluation renders the expression as a string, and only the exact text "true" counts as a
      // match, so "false" and any other result give false.
      String string = evaluate(((JmsMessage) message).toHashtable());
      if (string.equals("true"))
         return true;
      return false;
   }

   /** Evaluates the parsed expression against the given properties. */
   public String evaluate(Hashtable properties)
   {
      // The parsed expression is the node left on top of the parser's stack, so parseSelector must
      // have run first.
      BaseNode node = (BaseNode) parser.lookaheadStack.rootNode();
      return node.render(properties);
   }

   /** Stores and parses the given selector expression. */
   public void parseSelector(String selectStr)
      throws ParseException, ConsumerException
   {
      // The text is stored before parsing, so it is kept even when parsing throws.
      selectorText = selectStr;
      StringReader sr = new StringReader(selectorText);
      parser = new SqlParser(sr);

      parser.parseConditionalExpr();
   }

}
