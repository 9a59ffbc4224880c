/*
 * Builds a TabBar inside a HorizontalScrollView with three tabs, then taps, reselects and selects
 * by tag to check the listener calls, the stored selection and the background colours. It also
 * checks that distribution 1 splits the whole screen width over the tabs.
 */
package app.marks;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.tabs.TabViewFactory;
import ru.talvovan.app_288000054410.BaseActivity;

@RunWith(RobolectricTestRunner.class)
public class TabBarTest {

    @Test
    public void tappingATabSelectsItAndTellsItsListenerOnce() {
        final BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        LinearLayout container = new LinearLayout(activity);
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.addView(container);
        TabBar bar = new TabBar();
        // The assertions below show that Color.BLUE is the selected tab's background and
        // Color.GRAY the unselected one's.
        bar.init("test", activity, container, scroll, 1, Color.BLUE, Color.GRAY);

        final ArrayList<String> opened = new ArrayList<>();
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tab's tag is the tag passed to addTab, so the list records which tab was
                // opened.
                opened.add((String) v.getTag());
            }
        };
        TabViewFactory factory = new TabViewFactory() {
            @Override
            public LinearLayout createView(String title, boolean enabled) {
                LinearLayout tab = new LinearLayout(activity);
                TextView text = new TextView(activity);
                text.setText(title);
                tab.addView(text);
                return tab;
            }
        };
        bar.addTab("contacts", listener, factory);
        bar.addTab("marks", listener, factory);
        bar.addTab("files", listener, factory);
        // Runs after all three tabs are added, because the widths summed below are set here.
        bar.layoutTabs();

        bar.getTabAt(1).performClick();
        // A second tap on the tab that is already selected must not call the listener again, which
        // is why the count stays at 1.
        bar.getTabAt(1).performClick();
        assertEquals(1, opened.size());
        assertEquals("marks", opened.get(0));
        assertEquals("marks", bar.getSelectedTag());
        assertEquals(Color.BLUE, ((ColorDrawable) bar.getTabAt(1).getBackground()).getColor());
        assertEquals(Color.GRAY, ((ColorDrawable) bar.getTabAt(0).getBackground()).getColor());

        bar.selectTag("files");
        assertEquals("files", bar.getSelectedTag());
        // selectTag changes the selection without calling the listener.
        assertEquals(1, opened.size());

        // Distribution 1 splits the screen width equally over the tabs.
        int total = 0;
        for (int i = 0; i < bar.getTabCount(); i++) {
            total += bar.getTabAt(i).getLayoutParams().width;
        }
        // The widths together fill the screen width exactly.
        assertEquals(activity.getScreenSize().x, total);
    }
}
