/*
 * Checks the reader for separator-split fields with an escaped tail, and the string form of a page
 * stack; both must give back text that contains separators and newlines unchanged.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Stack;

/** The escaped field reader and the page stack's string form that stored params and screen state rest on. */
@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void lineReaderReadsAFlagField() {
        // The escaped tail holds the same ";" separator and a newline, and neither may split the
        // field.
        StringUtils.LineReader r = new StringUtils.LineReader("2;" + StringUtils.escape("см.; далее\nвторая"));
        assertEquals(2, r.readInt(";", 0));
        assertEquals("см.; далее\nвторая", StringUtils.unescape(r.rest()));
        assertTrue(r.isEnd());
        // "x" is not a number, so readInt returns the default, -1.
        assertEquals(-1, new StringUtils.LineReader("x;5").readInt(";", -1));
    }

    @Test
    public void pageStackSurvivesSeparatorsInNames() {
        Stack<String> pages = new Stack<String>();
        pages.push("/a;b/");
        pages.push("/c/");
        assertEquals(pages, StringUtils.stringToStack(StringUtils.stackToString(pages)));
    }
}
