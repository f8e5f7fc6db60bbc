/*
 * Runs a regression pass over a file of condition expressions, one per line: each line is parsed
 * with a fresh SqlParser, then its tree is dumped and evaluated against a fixed table of named
 * values. The first argument picks the mode. In negative mode a parse or token exception counts as
 * success, and in positive mode it counts as failure. The second argument turns on parser
 * debugging and trace output for every line.
 */
package expr;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.StringReader;
import java.util.Hashtable;

/**
 * ParseTester is intended for regression testing of the parser and grammar.
 * It parses a set of boolean expressions read line by line from an input
 * file, and renders them with test value table.
 *
 * usage: java IMParse [-p|-n] [-v|-s] <input file name>
 */
public class ParseTester
{
    /**
     * Builds the value table used to evaluate every expression, with entries of the Long, Integer,
     * Short, Byte, Double, Float, String and Boolean types. If building it throws, the error is
     * printed and null is returned.
     */
    public static Hashtable createTestTable()
    {
        try
        {
            Hashtable table = new Hashtable();

	    Boolean value1 = null;
	    Boolean value2 = null;
	    Boolean value3 = null;
	    Boolean value4 = null;
	    Boolean value5 = null;
	    Boolean value6 = null;
	    Float value7 = null;
	    Long value8 = null;
	    Long value9 = null;

            table.put("Long1", new Long(1));
            table.put("Long2", new Long((long)10));
            table.put("Integer1", new Integer(100));
            table.put("Short1", new Short((short)20));
            table.put("Byte1", new Byte((byte)30));
            table.put("Double1", new Double(200.0));
            table.put("Float1", new Float((float)15.0));

            table.put("String1", "string1");
            table.put("String2", "string2");
            // This value ends in a single quote, which the expression syntax uses for quoting.
            table.put("String3", "string3'");
            // These strings are inputs for LIKE tests. LikeString1 starts with '_', which a
            // pattern also treats as the one-character wildcard.
            table.put("LikeString1", "_lena_rod");
            table.put("LikeString2", "lenaxyzrod");
            table.put("LikeString3", "lenarodxyz");
            table.put("LikeString4", "xylenaxyrodxy");

            table.put("Boolean1", new Boolean(true));
            table.put("Boolean2", new Boolean(false));

            return table;
        }
        catch(Exception ex)
        {
            System.err.println("Exception caught " + ex);
            ex.printStackTrace();
            return null;
        }
    }

    static public void main (String[] args)
    {
	String inputString = null;
	SqlParser parser  = null;
	Hashtable testTable = null;
	// Negative mode is the default. Only "-p" switches it off, so any other first argument, not
	// just "-n", runs a negative test. Likewise only "-v" turns tracing on.
	boolean negativeTest = true;
	boolean trace = false;

	try
	{
            // All three arguments are needed even though the flags are matched loosely. With
            // fewer, usage is printed and nothing runs.
            if(args.length < 3)
            {
                System.out.println("Usage: java IMParse [-p|-n] [-v|-s] " + 
			"<input file name>");
                return;
            }

            if(args[0].equalsIgnoreCase("-p"))
            {
                negativeTest = false;
            }

            if(args[1].equalsIgnoreCase("-v"))
            {
                trace = true;
            }

            String fname = args[2];
            BufferedReader br =
		new BufferedReader(new FileReader(fname));

	    testTable = createTestTable();

	    while((inputString = br.readLine()) != null)
	    {
                System.out.println("Input String---> " + inputString);

                // Each line gets its own parser, so the tree from an earlier line cannot become
                // the root read below.
                parser  = new SqlParser(new StringReader(inputString));
                parser.setDebug(trace);

                // Trace is set through a static call, so its level is global and is reset for
                // every line.
                if(trace)
                {
                    Trace.setLevel(1);
                }
                else
                {
                    Trace.setLevel(0);
                }

                try
                {
                    // The returned string is only printed in positive mode. The tree itself is
                    // read from the parser's lookaheadStack. When the root is a ConditionalNode,
                    // render gives "true", "false", "null" for an unknown result, or null if
                    // evaluation threw.
                    String result = parser.parseConditionalExpr();

                    // dump the selector expression
                    ((BaseNode)parser.lookaheadStack.rootNode()).dump("--->");

                    // get the boolean result
                    String value = ((BaseNode)parser.lookaheadStack.rootNode()).render(testTable);
                    System.out.println("===================================");
                    System.out.println("result is " + value);
                    System.out.println("===================================");

                    // Getting here means the line parsed without an exception, which counts as
                    // failure only in negative mode.
                    if(negativeTest)
                    {
                        System.out.println("Fail: no parse exception is " + "caught for negative test");
                    }
                    else
                    {
                        System.out.println("Success: no parse exception is " + "caguth for positive test");

                        System.out.println("The whole statement returned by " + "parser is " + result);
                    }
                }
                catch(ParseException jex)
                {
                    // ParseException is the expected outcome for negative tests. Its details are
                    // shown only when tracing.
                    if(negativeTest)
                    {
                        System.out.println("Success: a parse exception is " + "caught for negative test");
                        if(trace)
                        {
                            System.out.println("The parse exception is " + jex);
                            jex.printStackTrace();
                        }
                    }
                    else
                    {
                        System.out.println("Fail: a parse exception is " + "caught for positive test");
                        if(trace)
                        {
                            System.out.println("The parse exception is " + jex);
                            jex.printStackTrace();
                        }
                    }
                }
                catch(ConsumerException iex)
                {
                    // ConsumerException is reported as a token exception and judged the same way
                    // as a parse exception.
                    if(negativeTest)
                    {
                        System.out.println("Success: a token exception is " + "caught for negative test");
                        if(trace)
                        {
                            System.out.println("The parse exception is " + iex);
                            iex.printStackTrace();
                        }
                    }
                    else
                    {
                        System.out.println("Fail: a token exception is " + "caught for positive test");
                        if(trace)
                        {
                            System.out.println("The parse exception is " + iex);
                            iex.printStackTrace();
                        }
                    }
                }

                System.out.println("=====================================================");
                System.out.println();
	    }
	}
	catch(Exception ex)
	{
            // This outer catch handles a missing or unreadable file and anything thrown outside
            // the per-line handlers. It ends the whole run rather than skipping one line.
            System.err.println("Exception caught " + ex);
            ex.printStackTrace();
	}

    }

}
