package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Stack;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void lineReaderReadsAFlagField() {
        StringUtils.LineReader r = new StringUtils.LineReader("2;" + StringUtils.escape("см.; далее\nвторая"));
        assertEquals(2, r.readInt(";", 0));
        assertEquals("см.; далее\nвторая", StringUtils.unescape(r.rest()));
        assertTrue(r.isEnd());
        assertEquals(-1, new StringUtils.LineReader("x;5").readInt(";", -1));
    }

    @Test
    public void parsingFallsBackToTheDefault() {
        assertEquals(7, StringUtils.parseInt(" 7 ", 0));
        assertEquals(-1, StringUtils.parseInt("7a", -1));
        assertEquals("d", StringUtils.orDefault(null, "d"));
    }

    @Test
    public void pageStackSurvivesSeparatorsInNames() {
        Stack<String> pages = new Stack<String>();
        pages.push("/a;b/");
        pages.push("/c/");
        assertEquals(pages, StringUtils.stringToStack(StringUtils.stackToString(pages)));
    }
}
