package expr;

/**
 * Token kinds of the selector grammar, shared by SqlParser and SelectorLexer. tokenImage is
 * indexed by kind and gives the text used in ParseException messages.
 */
public interface ParserConstants
{
  /**
   * Indexed by token kind, so the order must match the kinds SqlParser and SelectorLexer use, and
   * inserting an entry shifts every later kind. Quoted entries are literal text.
   */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "\"AND\"",
    "\"BETWEEN\"",
    "\"IN\"",
    "\"IS\"",
    "\"LIKE\"",
    "\"NOT\"",
    "\"NULL\"",
    "\"OR\"",
    "\"ESCAPE\"",
    "<INTEGER_LITERAL>",
    "<FLOATING_POINT_LITERAL>",
    "<EXPONENT>",
    "<STRING_LITERAL>",
    "<BOOLEAN_LITERAL>",
    "<ESCAPE_STRING>",
    "<ID>",
    "<LETTER>",
    "<DIGIT>",
    "\".\"",
    "\"<\"",
    "\"<=\"",
    "\">\"",
    "\">=\"",
    "\"=\"",
    "\"<>\"",
    "\"(\"",
    "\")\"",
    "\"*\"",
    "\"/\"",
    "\"+\"",
    "\"-\"",
    "\",\"",
  };
}
