package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import adapter.NoteDetails;
import app.util.StringUtils;
import model.ElementCodec;

/** The rules the note screens rest on: a note's text read back as it was encoded; which notes open how. */
@RunWith(RobolectricTestRunner.class)
public class NoteTextProviderTest {

    @Test
    public void encodedTextIsReadBackAndPlainTextKept() {
        String text = "a;b\\c\nd";
        assertEquals(text, NoteTextProvider.decode(StringUtils.encodeNote(text, "-10:5"), "-10:5"));
        assertEquals("-10:6;x", NoteTextProvider.decode("-10:6;x", "-10:5"));
        assertEquals("", NoteTextProvider.decode(null, "-10:5"));
    }

    @Test
    public void textAndLinkNotesOpenOthersDoNot() {
        int note = ElementCodec.TYPE_NOTE;
        assertTrue(NoteDetails.isSupported(note, 0));
        assertTrue(NoteDetails.isLink(note, 1) && NoteDetails.isSupported(note, 1));
        assertFalse(NoteDetails.isSupported(note, 2));
        assertFalse(NoteDetails.isSupported(ElementCodec.TYPE_FOLDER, 0));
        assertEquals("папки", NoteDetails.typeName(ElementCodec.TYPE_FOLDER));
    }
}
