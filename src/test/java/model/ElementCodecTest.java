/*
 * Checks how ElementCodec turns a pair of numbers into a text key and back, and that malformed
 * keys give null rather than a partial key.
 */
package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import logging.Logger;

@RunWith(RobolectricTestRunner.class)
public class ElementCodecTest {

    @Test
    public void keyRoundTrip() {
        // encode joins the two numbers with a colon.
        String key = ElementCodec.encode(2, 15);
        assertEquals("2:15", key);
        Logger.ElementKey parsed = ElementCodec.parseKey(key);
        assertEquals(2, parsed.first);
        assertEquals(15, parsed.second);
        // The form with a T prefix and a dash decodes to a key equal to the one parsed from
        // "2:15".
        assertEquals(parsed, ElementCodec.decodeTalvovanId("T2-15"));
    }

    @Test
    public void malformedKeysGiveNoKey() {
        assertNull(ElementCodec.parseKey("2:x"));
        assertNull(ElementCodec.parseKey("15"));
        assertNull(ElementCodec.parseKey(null));
        // A missing second number gives a pair that isValidPair rejects.
        assertFalse(ElementCodec.isValidPair(ElementCodec.parsePair("2:")));
    }
}
