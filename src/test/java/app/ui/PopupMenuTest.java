/*
 * Shows a PopupMenu of two items over a bare anchor view. It checks that tapping a row runs that
 * item's listener with the row view and then dismisses the window. The anchor sits in a 100 by 100
 * FrameLayout set as the activity's content. The menu gets a 1080 by 1920 area plus the activity's
 * top and bottom menu offsets.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.R;

@RunWith(RobolectricTestRunner.class)
public class PopupMenuTest {

    @Test
    public void tappedRowRunsItsActionAndClosesTheMenu() {
        // A bare BaseActivity is enough, since its content view is replaced below.
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View anchor = new View(activity);
        root.addView(anchor, new FrameLayout.LayoutParams(100, 100));
        activity.setContentView(root);
        // Records which listener ran, and for delete also the id of the view it received.
        final ArrayList<String> ran = new ArrayList<>();
        ArrayList<PopupMenu.MenuItem2> items = new ArrayList<>();
        items.add(new PopupMenu.MenuItem2("@drawable;vmg_empty", "Открыть", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ran.add("open");
            }
        }));
        PopupMenu.MenuItem2 delete = new PopupMenu.MenuItem2("@drawable;vmg_empty", "Удалить", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ran.add("delete:" + v.getId());
            }
        });
        // Asks for a divider above this row, which gives the list three children instead of two.
        delete.dividerBefore = true;
        items.add(delete);

        PopupWindow window = PopupMenu.show(items, activity, anchor, 1080, 1920,
                activity.getMenuTopOffset(), activity.getMenuBottomOffset(), false);
        assertNotNull(window);
        assertTrue(window.isShowing());

        // The first child of the popup's content is the list of rows.
        ViewGroup list = (ViewGroup) ((ViewGroup) window.getContentView()).getChildAt(0);
        // Two rows with a divider between them.
        assertEquals(3, list.getChildCount());
        // Index 2 skips the first row and the divider.
        View row = list.getChildAt(2);
        assertEquals("Удалить", ((TextView) row.findViewById(R.id.contextMenuItemLayoutText)).getText().toString());
        // Idling afterwards lets any work the click posted, such as closing the window, run.
        row.performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, ran.size());
        // The listener receives the row's whole layout, whose id is
        // contextMenuItemLayoutTotalLayout, not the text view that was read above.
        assertEquals("delete:" + R.id.contextMenuItemLayoutTotalLayout, ran.get(0));
        assertFalse(window.isShowing());
    }
}
