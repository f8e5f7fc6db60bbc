/*
 * Parses JMS selector strings with SelectorImpl and matches them against text messages that carry
 * a string property color and an int property weight. The tests expect SQL-style three-valued
 * logic. An absent property or a failing operation makes a comparison unknown, which does not
 * match, and NOT of unknown does not match either. An OR with a true side still matches.
 */
package expr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jms.message.TextMessageImpl;

import org.junit.Test;

public class SelectorImplTest {

    static TextMessageImpl message(String color, int weight) throws Exception {
        TextMessageImpl msg = new TextMessageImpl();
        msg.setStringProperty("color", color);
        msg.setIntProperty("weight", weight);
        return msg;
    }

    static SelectorImpl selector(String text) throws Exception {
        SelectorImpl selector = new SelectorImpl();
        selector.parseSelector(text);
        return selector;
    }

    @Test
    public void selectorMatchesOneMessageAndNotAnother() throws Exception {
        // Both sides of AND must hold: weight 12 passes "> 10", 5 fails it, and blue fails the
        // colour test.
        SelectorImpl selector = selector("color = 'red' AND weight > 10");
        assertTrue(selector.matches(message("red", 12)));
        assertFalse(selector.matches(message("red", 5)));
        assertFalse(selector.matches(message("blue", 12)));
    }

    @Test
    public void isNullIsTrueForAnAbsentProperty() throws Exception {
        TextMessageImpl msg = message("red", 12);
        assertTrue(selector("size IS NULL").matches(msg));
        assertFalse(selector("size IS NOT NULL").matches(msg));
        assertFalse(selector("color IS NULL").matches(msg));
        assertTrue(selector("color IS NOT NULL").matches(msg));
        // an unknown comparison is not a match, either way round
        assertFalse(selector("size > 3").matches(msg));
        // NOT of unknown stays unknown, so this is false as well.
        assertFalse(selector("NOT (size > 3)").matches(msg));
    }

    @Test
    public void aTypeErrorInABranchIsUnknownNotACrash() throws Exception {
        TextMessageImpl msg = message("red", 12);
        // Adding 1 to a string gives unknown rather than an exception, so the whole selector is
        // false.
        assertFalse(selector("color + 1 = 2").matches(msg));
        // true OR unknown is true. Each following line puts a different failing operation on the
        // right side: arithmetic on a string, division by zero, BETWEEN on a string, LIKE on a
        // number, and multiplying by a string.
        assertTrue(selector("color = 'red' OR color + 1 = 2").matches(msg));
        assertTrue(selector("color = 'red' OR color - 1 = 2").matches(msg));
        assertTrue(selector("color = 'red' OR weight / 0 = 1").matches(msg));
        assertTrue(selector("color = 'red' OR color BETWEEN 1 AND 5").matches(msg));
        assertTrue(selector("color = 'red' OR weight LIKE '1%'").matches(msg));
        assertTrue(selector("color = 'red' OR weight * color > 1").matches(msg));
    }

    @Test
    public void anIntegerPropertyComparesWithADecimalLiteral() throws Exception {
        TextMessageImpl msg = message("red", 12);
        // The int 12 is compared as a decimal: 12 <= 12.5 holds, 12 <= 11.5 does not, and 12 =
        // 12.0 holds.
        assertTrue(selector("weight <= 12.5").matches(msg));
        assertFalse(selector("weight <= 11.5").matches(msg));
        assertTrue(selector("weight < 12.5").matches(msg));
        assertTrue(selector("weight > 11.5").matches(msg));
        assertTrue(selector("weight >= 12.0").matches(msg));
        assertTrue(selector("weight = 12.0").matches(msg));
        assertTrue(selector("weight <> 12.5").matches(msg));
    }

    @Test
    public void malformedSelectorIsRefused() throws Exception {
        try {
            // Incomplete input fails in the parser with ParseException; an unknown character fails
            // in the scanner with ConsumerException.
            selector("color = 'red' AND");
            fail("parsed an incomplete selector");
        } catch (ParseException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Encountered \"<EOF>\" at line 1, column 17."));
        }
        try {
            selector("weight # 3");
            fail("scanned an unknown character");
        } catch (ConsumerException e) {
            // The # is at column 8: "weight" fills columns 1 to 6 and the space fills column 7.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Lexical error at line 1, column 8."));
        }
    }
}
