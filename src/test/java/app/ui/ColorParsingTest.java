package app.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The colour picker's html value: "#RRGGBB" (or "#AARRGGBB") is taken, anything else is refused. */
@RunWith(RobolectricTestRunner.class)
public class ColorParsingTest {

    private int updates;
    private final ColorPicker.OnColorUpdatedListener counter = () -> updates++;

    @Test
    public void anHtmlColourIsTakenAndABadOneRefused() {
        ColorPicker.setColorFromHtml("#80FF8000", null, counter);
        ColorPicker.setColorFromHtml("#FF8000", null, counter);
        assertEquals(2, updates);
        ColorPicker.setColorFromHtml("FF8000", null, counter);
        ColorPicker.setColorFromHtml("#GG0000", null, counter);
        ColorPicker.setColorFromHtml(null, null, counter);
        assertEquals(2, updates);
    }

    @Test
    public void aComponentOutside0To255IsRefused() {
        ColorPicker.setColorComponent(255, 1, null, counter);
        ColorPicker.setColorComponent(256, 1, null, counter);
        ColorPicker.setColorComponent(-1, 0, null, counter);
        assertEquals(1, updates);
    }
}
