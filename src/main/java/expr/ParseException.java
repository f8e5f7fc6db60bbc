package expr;

/**
 * This exception is thrown when parse errors are encountered.
 */
public class ParseException extends Exception {

  /**
   * This constructor does not allow a message to be constructed.
   */
  public ParseException() {
    super();
    specialConstructor = false;
  }

  /**
   * Calling this constructor generates a new object of this type with
   * the fields "currentToken", "expectedTokenSequences", and "tokenImage"
   * set.  The boolean flag "specialConstructor" is also set to true to
   * indicate that this constructor was used to create this object.
   * This constructor allows a call to
   * getMessage to give a description of the exception.
   */
  public ParseException(Token currentTokenVal,
                        int[][] expectedTokenSequencesVal,
                        String[] tokenImageVal
                       )
  {
    super("");
    specialConstructor = true;
    currentToken = currentTokenVal;
    expectedTokenSequences = expectedTokenSequencesVal;
    tokenImage = tokenImageVal;
  }

  /**
   * Creates an exception with the given detail message.
   */
  public ParseException(String detailVal) {
    super(detailVal);
    specialConstructor = false;
  }

  /**
   * This variable determines which constructor was used to create
   * this object and thereby affects the semantics of the
   * "getMessage" method (see below).
   */
  protected boolean specialConstructor;

  /**
   * This is the last token that has been consumed successfully.  If
   * this object has been created due to a parse error, the token
   * following this token will (therefore) be the first error token.
   */
  public Token currentToken;

  /**
   * Each entry in this array is an array of integers.  Each array
   * of integers represents a sequence of tokens (by their ordinal
   * values) that is expected at this point of the parse.
   */
  public int[][] expectedTokenSequences;

  /**
   * This is a reference to the "tokenImage" array of the
   * parser within which the parse error occurred.
   */
  public String[] tokenImage;

  /**
   * It uses "currentToken" and "expectedTokenSequences" to generate a parse
   * error message and returns it.
   */
  public String getMessage() {
    // Messages built from a plain string are returned unchanged; only the token-based constructor
    // gets the formatted text.
    if (!specialConstructor) {
      return super.getMessage();
    }
    String expected = "";
    int maxSize = 0;
    for (int i = 0; i < expectedTokenSequences.length; i++) {
      if (maxSize < expectedTokenSequences[i].length) {
        maxSize = expectedTokenSequences[i].length;
      }
      for (int j = 0; j < expectedTokenSequences[i].length; j++) {
        expected += tokenImage[expectedTokenSequences[i][j]] + " ";
      }
      // A sequence whose last token kind is not 0 (end of input) is shown with "..." to mark that
      // more tokens could follow.
      if (expectedTokenSequences[i][expectedTokenSequences[i].length - 1] != 0) {
        expected += "...";
      }
      expected += eol + "    ";
    }
    String retval = "Encountered \"";
    // The tokens shown are walked through the next links starting after currentToken, up to the
    // length of the longest expected sequence.
    Token tok = currentToken.next;
    for (int i = 0; i < maxSize; i++) {
      if (i != 0) retval += " ";
      if (tok.kind == 0) {
        retval += tokenImage[0];
        break;
      }
      retval += addEscapes(tok.image);
      tok = tok.next;
    }
    // The reported position is that of the first token after currentToken, which is the first
    // erroneous token.
    retval += "\" at line " + currentToken.next.beginLine + ", column " + currentToken.next.beginColumn;
    retval += "." + eol;
    if (expectedTokenSequences.length == 1) {
      retval += "Was expecting:" + eol + "    ";
    } else {
      retval += "Was expecting one of:" + eol + "    ";
    }
    retval += expected;
    return retval;
  }

  /**
   * The end of line string for this machine.
   */
  protected String eol = System.getProperty("line.separator", "\n");
 
  /**
   * Used to convert raw characters to their escaped version
   * when these raw version cannot be used as part of an ASCII
   * string literal.
   */
  protected String addEscapes(String str) {
    StringBuffer retval = new StringBuffer();
    char ch;
    for (int i = 0; i < str.length(); i++) {
      switch (str.charAt(i))
      {
         // NUL characters are dropped entirely rather than escaped.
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
            if ((ch = str.charAt(i)) < 0x20 || ch > 0x7e) {
               String s = "0000" + Integer.toString(ch, 16);
               retval.append("\\u" + s.substring(s.length() - 4, s.length()));
            } else {
               retval.append(ch);
            }
            continue;
      }
    }
    return retval.toString();
  }

}
