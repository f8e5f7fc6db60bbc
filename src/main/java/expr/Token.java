package expr;

public class Token
{
    /**
     * Gets the kind (type) of token built according to the specified
     * identifier.
     *
     * @param ofKind the kind of token to be built.
     * @return a token build.
     */
    public static final Token newToken(int ofKind)
    {

        // Every kind produces a plain Token; callers set the kind and other fields afterwards.
        switch(ofKind)
        {
        default:
            return new Token();
        }
    }

    /**
     * Returns string representation of the token.
     *
     * @return string representation of the token.
     */
    public final String toString()
    {
        // Returns null when no image has been set.
        return image;
    }

    /**
     * An integer that describes the kind of this token.
     */
    public int kind;

    /**
     * beginLine and beginColumn describe the position of the first character
     * of this token; endLine and endColumn describe the position of the
     * last character of this token.
     */
    public int beginLine, beginColumn, endLine, endColumn;

    /**
     * The string image of the token.
     */
    public String image;

    /**
     * A reference to the next token from the input stream.
     */
    public Token next;

    /**
     * A reference to the special token that occurs before this token.
     */
    public Token specialToken;
}
