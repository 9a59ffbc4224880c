package app.adapter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.StringUtils;

/** The rule the note screens rest on: a note's text read back as it was encoded, plain text kept. */
@RunWith(RobolectricTestRunner.class)
public class NoteTextProviderTest {

    @Test
    public void encodedTextIsReadBackAndPlainTextKept() {
        String text = "a;b\\c\nd";
        assertEquals(text, NoteTextProvider.decode(StringUtils.encodeNote(text, "-10:5"), "-10:5"));
        assertEquals("-10:6;x", NoteTextProvider.decode("-10:6;x", "-10:5"));
        assertEquals("", NoteTextProvider.decode(null, "-10:5"));
    }
}
