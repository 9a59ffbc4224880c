package app.marks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The font adjustment's values: sizes in whole sp within 8..40, line spacing in tenths within 0.8..2.5. */
@RunWith(RobolectricTestRunner.class)
public class FontValuesTest {

    @Test
    public void sizesAreRoundedToWholeSpAndSpacingToTenthsWithinBounds() {
        assertEquals(17f, AppSettings.clamp(16.6f, false), 0.001f);
        assertEquals(8f, AppSettings.clamp(3f, false), 0.001f);
        assertEquals(40f, AppSettings.clamp(99f, false), 0.001f);
        assertEquals(1.3f, AppSettings.clamp(1.26f, true), 0.001f);
        assertEquals(0.8f, AppSettings.clamp(0.1f, true), 0.001f);
        assertEquals(2.5f, AppSettings.clamp(7f, true), 0.001f);
    }

    @Test
    public void typedValuesTakeACommaAndRefuseText() {
        assertEquals(1.5f, AppSettings.parseValue(" 1,5 ", true), 0.001f);
        assertNull(AppSettings.parseValue("крупно", false));
        assertNull(AppSettings.parseValue("", false));
    }
}
