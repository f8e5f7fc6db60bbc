/*
 * Runs ParseTester's main on two selector files with System.out captured and counts its result
 * lines. In -p mode there must be six parse successes: five evaluate to true and one to false. In
 * -n mode one line must fail in the parser and one in the token scanner.
 */
package expr;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * ParseTester's main over the files of selectors in src/test/resources (one a line), evaluated
 * against its fixed table; -n expects every line to be refused.
 */
public class ParseTesterTest {

    static String run(String mode, String file) throws Exception {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush, so nothing is still buffered when out is read.
        System.setOut(new PrintStream(out, true));
        try {
            ParseTester.main(new String[] {mode, "-s", file});
        } finally {
            // Restored in finally, so a failing main does not keep System.out captured.
            System.setOut(saved);
        }
        return out.toString();
    }

    static int count(String text, String part) {
        int n = 0;
        // Searches again from one past each hit, so overlapping hits count too: "aaa" holds "aa"
        // twice.
        for (int i = text.indexOf(part); i != -1; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }

    @Test
    public void mainParsesAndEvaluatesEachLine() throws Exception {
        String out = run("-p", "src/test/resources/msg-selectors.txt");
        assertEquals(out, 6, count(out, "Success: no parse exception"));
        assertEquals(out, 5, count(out, "result is true"));
        assertEquals(out, 1, count(out, "result is false"));

        out = run("-n", "src/test/resources/msg-selectors-bad.txt");
        assertEquals(out, 1, count(out, "Success: a parse exception is caught"));
        assertEquals(out, 1, count(out, "Success: a token exception is caught"));
    }
}
