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
   * Replaces unprintable characters by their escaped (or unicode escaped) equivalents in the
   * given string.
   */
  protected static final String addEscapes(String str)
  {
    StringBuffer retval = new StringBuffer();
    char ch;
    for (int i = 0; i < str.length(); i++)
    {
      switch (str.charAt(i))
      {
        case 0 :
          continue;
        case '\b':
          retval.append("\\b");
          continue;
        case '\t':
          retval.append("\\t");
          continue;
        case '\n':
          retval.append("\\n");
          continue;
        case '\f':
          retval.append("\\f");
          continue;
        case '\r':
          retval.append("\\r");
          continue;
        case '\"':
          retval.append("\\\"");
          continue;
        case '\'':
          retval.append("\\\'");
          continue;
        case '\\':
          retval.append("\\\\");
          continue;
        default:
          if ((ch = str.charAt(i)) < 0x20 || ch > 0x7e)
          {
            String s = "0000" + Integer.toString(ch, 16);
            retval.append("\\u" + s.substring(s.length() - 4, s.length()));
          }
          else
          {
            retval.append(ch);
          }
          continue;
      }
    }
    return retval.toString();
  }

  /**
   * Returns a detailed message for the error when it is thrown by the token manager to indicate
   * a lexical error.
   */
  protected static String lexicalError(boolean eofSeen, int lexState, int errorLine,
                                       int errorColumn, String errorAfter, char curChar)
  {
    return("Lexical error at line " +
           errorLine + ", column " +
           errorColumn + ".  Encountered: " +
           (eofSeen ? "<EOF> " : ("\"" + addEscapes(String.valueOf(curChar)) + "\"") + " (" + (int)curChar + "), ") +
           "after : \"" + addEscapes(errorAfter) + "\"");
  }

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
