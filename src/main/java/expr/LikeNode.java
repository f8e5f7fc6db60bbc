package expr;

import java.util.Hashtable;
import java.util.Stack;

/**
 * This class represents an non-terminal node in a parse tree for "like"
 * clause in a boolean expression.
 */
public class LikeNode extends BaseNode
{
    private boolean negated = false;
    private String escapeString = null;

    /**
     * Constructs a LikeNode.
     *
     * @param i the JJTree ID
     */
    public LikeNode(int i)
    {
        super(i);
    }

    /**
     * Constructs a LikeNode
     *
     * @param p the parser which constructs the parse tree.
     * @param i the JJTree ID
     */
    public LikeNode(SqlParser p, int i)
    {
        super(p, i);
    }

    /**
     * This function dumps the like node. It is used for debugging purpose
     *
     * @param prefix the separator for display elements in the tree
     */
    public void dump(String prefix)
    {
        if (Trace.getLevel() == 1)
        {
            Trace.trace("IMLikeClause.dump(): enter method");
            Trace.trace("IMLikeClause.dump(): first child: " +
				((IdentifierNode)this.getChild(0)).getName());
            Trace.trace("IMLikeClause.dump(): second child: " +
				((StringLiteralNode)this.getChild(1)).getValue());
            Trace.trace("IMLikeClause.dump(): not value: " + negated);
            Trace.trace("IMLikeClause.dump(): escape string: " +
				escapeString);
            super.dump(prefix);
            System.out.println("IMLikeClause.dump(): leave method");
        }
    }

    /**
     * This function checks if the translated SQL-like pattern is a simple
     * match. A simple match means the escape string occurs in the pattern
     * and comes before any '_' or '%'.
     *
     * @param like the translated SQL-like pattern
     *
     * @return true if this is a simple match; otherwise false
     */
    private boolean isSimpleMatch(String like)
    {
        if(escapeString == null)
        {
            return false;
        }

        // Only the first occurrence of each of the escape string, '_' and '%' is considered; later
        // ones do not affect the result.
        int escapeIndex = like.indexOf(escapeString);
        int underscoreIndex = like.indexOf("_");
        int percentIndex = like.indexOf("%");

        if(escapeIndex == -1)
        {
            return false;
        }
        else
        {
            // With the escape string present and no wildcard at all, the escaped segment is
            // handled before anything else.
            if(underscoreIndex == -1 && percentIndex == -1)
            {
                return true;
            }
            else if((underscoreIndex != -1) && 
		(escapeIndex > underscoreIndex))
            {
                return false;
            }
            else if((percentIndex != -1) && 
		(escapeIndex > percentIndex))
            {
                return false;
            }
            else
            {
                // Reached when the escape string comes before every wildcard that is present, e.g.
                // "ab!_c" with escape "!" gives escape index 2 and underscore index 3.
                return true;
            }
        }
    }

    /**
     * This function renders Like Node.
     *
     * @param table an environment containing variables with user-defined and 
     *				pre-defined values
     * @param s an stack to which result is pushed
     */
    public void interpret(Stack s, Hashtable table)
    {
        try
        {
            if (Trace.getLevel() == 1)
                Trace.trace("IMLikeClauseNode.interpret(): enter method");

            String value = null;
	    Object result = null;
	    String like = null;
	    Object tmp = null;
	    Boolean returnValue = null;

            // Children push left operand then pattern, so the pattern is popped first and the
            // operand second.
            this.getChild(0).interpret(s, table);
            this.getChild(1).interpret(s, table);
            like = (String)s.pop();

            // check if the child is NullBooleanValue
            tmp = s.pop();
	    // The class-name test is case-insensitive and compares against a fixed name; a popped
	    // value whose class has a different name falls through to the String cast.
	    if(tmp.getClass().getName().equalsIgnoreCase("expr.NullBooleanValue"))
	    {
	    	if(Trace.getLevel() == 1)
	        	Trace.trace("IMLikeClauseNode.interpret(): a null value is returned");

	        s.push(new NullBooleanValue());
	 
            	if (Trace.getLevel() == 1)
                    Trace.trace("IMLikeClauseNode.interpret(): leave method");

	        // An unknown operand makes the whole LIKE unknown, so negation is not applied to it.
	        return;
           }
	   else
	   {
	   	// A non-String operand throws ClassCastException here, which the catch below reports
	   	// and answers with an unknown result.
	   	value = (String)tmp;
	   }

            if(negated)
            {
            	returnValue = new Boolean(!matches(value, like));
		s.push(returnValue);
            }
            else
            {
                returnValue = new Boolean(matches(value, like));
		s.push(returnValue);
            }
	    
	    if(Trace.getLevel() == 1)
            {
		Trace.trace("IMLikeClauseNode.interpret(): the result is" + returnValue);
        	Trace.trace("IMLikeClauseNode.interpret(): leave method");
	    }

	}
	catch(Exception ex)
	{
	   System.err.println("Exception caught " + ex);
	   ex.printStackTrace();
	   s.push(new NullBooleanValue());
	}

    }

    /**
     * This function determines if a String expression matches a 
     * pattern string. It returns true if it matches, false otherwise.
     * @param value the operand of LIKE
     * @param like the pattern on which the operand is compared with.
     * @return true if a string matches the specified pattern; otherwise 
     *          false
     */
    public boolean matches(String value, String like)
    {

	String subStr = null;
	String newSubStr = null;
	Character escapeChar = null;
	
	try
	{

            // Both empty is a match; an empty value with a non-empty literal pattern falls through
            // and is decided by the later branches.
            if((value.length() == 0) && (like.length() == 0))
            {
                return true;
            }
            else if(isSimpleMatch(like))
            {
                //if the escape character is not 
                //at the end of the like expression
                int escapeIndex = like.indexOf(escapeString);
                subStr = like.substring(0, escapeIndex);
                // An escape string in the last position has no character after it to escape, so
                // the match fails.
                if(subStr.length() == (like.length() - 1))
                {
                    return false;
                }
                else
                {
                    // Only one character after the escape string is taken literally, even when the
                    // escape string is longer than one character.
                    escapeChar = new Character(like.charAt(escapeIndex + 1));
                }

         
                // Example: pattern "ab!_cd" with escape "!" gives subStr "ab" and newSubStr "ab_",
                // which must be a literal prefix of the value.
                newSubStr = subStr + escapeChar.toString();

                if(value.length() < newSubStr.length())
                {
                    return false;
                }
      
                String tmp = value.substring(0, newSubStr.length());
                if(!tmp.equals(newSubStr))
                {
                    return false;
                }
                else
                {
                    // The pattern skips the literal prefix plus one extra position for the escape
                    // string, which assumes a one-character escape string.
                    return matches(value.substring(tmp.length()),
		        like.substring(newSubStr.length() + 1));
                }
                               
            }
            else if(isUnderscoreFirst(like))
            {
                int index = like.indexOf("_");
                // The value must hold the literal prefix plus one more character for the '_' to
                // consume.
                if(value.length() < (index + 1))
                {
                    return false;
                }

                subStr = like.substring(0, index);
                if(!value.substring(0, index).equals(subStr))
                {
                    return false;
                }
                else
                {
                    // The character under '_' is skipped unchecked; matching continues one
                    // position past it in both strings.
                    return matches(value.substring(index + 1), 
		        like.substring(index + 1));
                }
            }
            else if(isPercentFirst(like))
            {
                int index = like.indexOf("%");
                subStr = like.substring(0, index);
                if(value.length() < subStr.length())
                {
                    return false;
                }

                // Index equals subStr.length(), so this compares the literal prefix before '%'
                // against the value's start.
                if(!value.substring(0, index).equals(subStr))
                {
                    return false;
                }
                else
                {
                    String tmp = like.substring(index + 1);
		    int j = value.length();
            	    // Tries every split point, including an empty remainder at i == length, so '%'
            	    // can match zero or more characters; the cost grows with the number of '%' in
            	    // the pattern.
            	    for(int i = index; i <= j; i++)
                    {
                        if(matches(value.substring(i), tmp))
			    return true;
                    }
		    return false;
                }
            }
            else
            {
                // With no wildcard and no escape string left, only an exact, case-sensitive match
                // succeeds.
                return like.equals(value);
            }
	}
	catch(Exception ex)
	{
	    System.err.println("Exception caught " + ex);
	    ex.printStackTrace();
	    // Any exception during matching counts as no match rather than propagating.
	    return false;
	}

    }

    /**
     * Sets the escap string. 
     *
     * @param escape the escape string being set
     */
    public void setEscapeString(String escape)
    {
        // The escape is stored after stripping its enclosing quotes and collapsing doubled quotes.
        this.escapeString = unescape(escape);
    }

    /**
     * Sets the negation flag to indicate if the like clause is negated.
     *
     * @param negated is the like clause negated?
     */
    public void setNegated(boolean negated)
    {
        this.negated = negated;
    }

    /**
     * This function checks if '_' is the first metacharacter (ignore the 
     * ones behind the escape string) in a like clause string.
     * @param like the string to be checked
     *
     * @return TRUE if '_' is the first meta character; otherwise FALSE.
     */
    private boolean isUnderscoreFirst(String like)
    {
        int escapeIndex = -1;
        if(escapeString != null)
        {
            escapeIndex = like.indexOf(escapeString);
        }
        int underscoreIndex = like.indexOf("_");
        int percentIndex = like.indexOf("%");

        if(underscoreIndex == -1)
        {
            return false;
        }
        else
        {
            // '_' counts as first when nothing else precedes it; the escape string's position is
            // checked first so an escaped segment is handled by the escape branch.
            if(escapeIndex == -1 && percentIndex == -1)
            {
                return true;
            }
            else if((escapeIndex != -1) && 
				(underscoreIndex > escapeIndex))
            {
                return false;
            }
            else if((percentIndex != -1) && 
				(underscoreIndex > percentIndex))
            {
                return false;
            }
            else
            {
                return true;
            }
        }
    }

    private String unescape(String str)
    {
        String result = null;
	
	try
	{

            if (Trace.getLevel() == 1)
                Trace.trace("IMLikeClauseNode.trimString(): enter method");

            if(str == null)
            {
                if (Trace.getLevel() == 1)
                    Trace.trace("IMLikeClauseNode.trimString(): " + 
			"the pattern is a null string");

                return null;
            }

            result = new String();

            // skip the enclosing quotes
            for(int i = 1; i < str.length() - 1; i++)
            {
                if(str.charAt(i) == '\'')
                {
                    // a single quote escapes the character after it
                    i = i + 1;
                    result = 
			result.concat(new Character(str.charAt(i)).toString());
                    continue;
                }
                else
                {
                    result = 
			result.concat(new Character(str.charAt(i)).toString());
                }
            }

            if (Trace.getLevel() == 1)
            {
                Trace.trace("IMLikeClauseNode.trimString(): " + 
			    "the trimed string is " + result);
                Trace.trace("IMLikeClauseNode.trimString(): leave method");
            }

	}
	catch(Exception ex)
	{
	    System.err.println("Exception caught " + ex);
	    ex.printStackTrace();
	    // A failure here leaves the escape string null, so later matches behave as if no ESCAPE
	    // clause was given.
	    return null;
	}

        return result;
    }
    
    /**
     * This function checks if '%' is the first metacharacter in a like 
     * clause string.
     * @param like the string to be checked
     *
     * @return TRUE if '%' is the fisrt metacharacter; otherwise FALSE.
     */
    private boolean isPercentFirst(String like)
    {
        int escapeIndex = -1;
        if(escapeString != null)
        {
            escapeIndex = like.indexOf(escapeString);
        }
        int underscoreIndex = like.indexOf("_");
        int percentIndex = like.indexOf("%");

        if(percentIndex == -1)
        {
            return false;
        }
        else
        {
            // Mirrors isUnderscoreFirst: '%' wins only if no escape string or '_' occurs before
            // it.
            if(escapeIndex == -1 && underscoreIndex == -1)
            {
                return true;
            }
            else if((escapeIndex != -1) && 
				(percentIndex > escapeIndex))
            {
                return false;
            }
            else if((underscoreIndex != -1) && 
				(percentIndex > underscoreIndex))
            {
                return false;
            }
            else
            {
                return true;
            }
        }
    }
}
