package app.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The colour picker's values: a bad html colour is refused, a component within 0..255 is taken. */
@RunWith(RobolectricTestRunner.class)
public class ColorParsingTest {

    private int updates;
    private final ColorPicker.OnColorUpdatedListener counter = () -> updates++;

    @Test
    public void aBadHtmlColourIsRefusedAndAComponentWithin0To255Taken() {
        ColorPicker.setColorFromHtml("#GG0000", null, counter);
        assertEquals(0, updates);
        ColorPicker.setColorComponent(255, 1, null, counter);
        assertEquals(1, updates);
    }
}
