package expr;

/**
 * Lexical error of the selector scanner. It is unchecked, since the lexer throws it from methods
 * that declare no exceptions.
 */
public class ConsumerException extends Error
{
  /**
   * Why the error was raised: 0 lexical error, 2 invalid lexical state.
   */
  int errorCode;

  /**
   * Returns a detailed message for the error when it is thrown by the token manager to indicate
   * a lexical error.
   */
  protected static String lexicalError(boolean eofSeen, int lexState, int errorLine,
                                       int errorColumn, String errorAfter, char curChar)
  {
    // addEscapes is reached through an instance, so one is created for the message.
    ParseException escapes = new ParseException();
    // At end of input the message shows <EOF>. Otherwise it shows the escaped character in quotes,
    // followed by its numeric code.
    return("Lexical error at line " +
           errorLine + ", column " +
           errorColumn + ".  Encountered: " +
           (eofSeen ? "<EOF> " : ("\"" + escapes.addEscapes(String.valueOf(curChar)) + "\"") + " (" + (int)curChar + "), ") +
           "after : \"" + escapes.addEscapes(errorAfter) + "\"");
  }

  /**
   * reason is kept as errorCode.
   */
  public ConsumerException(String message, int reason)
  {
    super(message);
    errorCode = reason;
  }

  public ConsumerException(boolean eofSeen, int lexState, int errorLine, int errorColumn,
                           String errorAfter, char curChar, int reason)
  {
    this(lexicalError(eofSeen, lexState, errorLine, errorColumn, errorAfter, curChar), reason);
  }
}
