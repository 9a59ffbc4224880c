/*
 * Resolves drawable spec strings through ResourceUtils.getDrawable. A plain name gives one
 * drawable, a layered spec gives a LayerDrawable with one layer per named drawable, and malformed
 * specs give null.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drawable spec strings the screens pass resolve against the app's resources. */
@RunWith(RobolectricTestRunner.class)
public class DrawableSpecTest {

    @Test
    public void layeredSpecResolvesWithItsScale() {
        // The unscaled base drawable, used to check the scale factor.
        Drawable plain = ResourceUtils.getDrawable("@drawable;vmg_empty");
        Drawable spec = ResourceUtils.getDrawable("@drawable;vmg_empty_scale=2f;vmg_alarm*ALIGN=TL|offsetx=1|offsety=1");
        assertNotNull(plain);
        assertTrue(spec instanceof LayerDrawable);
        assertEquals(2, ((LayerDrawable) spec).getNumberOfLayers());
        // scale=2f doubles the base: if vmg_empty is W pixels wide, the layered spec is 2W wide.
        assertEquals(2 * plain.getIntrinsicWidth(), spec.getIntrinsicWidth());
    }

    @Test
    public void malformedSpecGivesNull() {
        // An empty name, a scale that is not a number and an unknown resource name each yield null
        // instead of throwing.
        assertNull(ResourceUtils.getDrawable("@drawable;"));
        assertNull(ResourceUtils.getDrawable("@drawable;vmg_alarm_scale=big"));
        assertNull(ResourceUtils.getDrawable("@drawable;no_such_drawable_here"));
    }
}
