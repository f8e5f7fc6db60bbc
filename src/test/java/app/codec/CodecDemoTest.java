/*
 * Checks the encoder and decoder pair that CodecDemo uses: the lines the demo prints, the breaking
 * of long output into lines, and the refusal of text that is not valid input.
 */
package app.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Test;

public class CodecDemoTest {

    @Test
    public void mainPrintsEachEncodingAndItsRoundTrip() throws Exception {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Standard output is swapped for a buffer and restored in finally, even if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            CodecDemo.main(new String[0]);
        } finally {
            System.setOut(saved);
        }
        // Lines are split on an optional carriage return, so the check holds with either line
        // ending.
        String[] lines = out.toString().split("\r?\n");
        assertArrayEquals(new String[] {"Z2V0QWxsVGFibGU/", "getAllTable?", "Z2V0QWxsVGFibGU=", "getAllTable"},
                          lines);
    }

    @Test
    public void longInputIsBrokenIntoLinesAndDecodedBack() throws Exception {
        byte[] data = new byte[200];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 37);
        }
        String text = new TextEncoder().encode(data);
        // 57 bytes a line give 76 characters
        assertEquals(76, text.indexOf('\n'));
        // 200 bytes make three full lines of 57 (171 bytes) and a last one of 29, hence three line
        // breaks.
        assertEquals(3, text.split("\n").length - 1);
        assertArrayEquals(data, new ByteDecoder().decode(text));
    }

    @Test
    public void textThatIsNotBase64IsRefused() throws Exception {
        // JdbcSwap2 keeps a password as written when decoding it fails
        try {
            new ByteDecoder().decode("pass word");
            fail("decoded a blank");
        } catch (IOException e) {
        }
        try {
            // Five characters cannot form whole four-character groups.
            new ByteDecoder().decode("abcde");
            fail("decoded a short block");
        } catch (IOException e) {
        }
    }
}
