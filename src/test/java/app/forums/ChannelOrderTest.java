/*
 * Checks the channel ordering rules on ForumsAdapter rows built over four forums. Before each
 * test, A, B and C are saved as subscribed and D as not. Each test changes only the marks it
 * needs, sorts with the comparator under test, and compares the rows' items.
 */
package app.forums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import app.adapter.ForumsAdapter;
import app.counters.ForumMarks;
import app.elements.ElementFactory;
import app.state.ForumSorter;
import app.ui.MovePolicy;
import model.ElementCodec;

/** The rules the channels list rests on: its default order, its manual order and the moves it offers. */
@RunWith(RobolectricTestRunner.class)
public class ChannelOrderTest {

    private ElementCodec a, b, c, d;

    @Before
    public void channels() {
        ElementFactory.clear();
        a = channel(1, "A", true);
        b = channel(2, "B", true);
        c = channel(3, "C", true);
        d = channel(4, "D", false);
    }

    /**
     * Every mark the comparators read is reset here, so each test starts from known pins, counts
     * and positions.
     */
    static ElementCodec channel(int id, String title, boolean subscribed) {
        ElementCodec e = ElementFactory.create(id, ElementCodec.TYPE_FORUM);
        e.update(title, null, subscribed ? ElementCodec.FLAG_SUBSCRIBED : 0);
        ElementFactory.save(e);
        ForumMarks.setPinned(e, false);
        ForumMarks.setCounts(e, 0, 0, 0);
        ForumMarks.setPosition(e, -1);
        return e;
    }

    static ArrayList<Object> rows(ElementCodec... elements) {
        ArrayList<Object> rows = new ArrayList<>();
        for (ElementCodec e : elements) {
            rows.add(new ForumsAdapter.Row(e, null));
        }
        return rows;
    }

    @Test
    public void defaultOrderPutsPinnedThenSubscribedThenUnreadThenHigherPosition() {
        ForumMarks.setPinned(c, true);
        ForumMarks.setCounts(b, 3, 1, 0);
        ForumMarks.setPosition(a, 1);
        ForumMarks.setPosition(d, 9);
        // C leads because it is pinned. B and A are both subscribed, and B has unread items. D is
        // not subscribed, so it comes last despite its higher position.
        ArrayList<Object> list = rows(d, a, b, c);
        Collections.sort(list, new ForumsFragment.ForumOrderComparator());
        assertEquals(Arrays.asList(c, b, a, d), items(list));
    }

    @Test
    public void manualOrderKeepsPinnedFirstAndFollowsTheSavedMoves() {
        ForumMarks.setPinned(d, true);
        ArrayList<Object> list = rows(a, b, c, d);
        ForumSorter.saveOrder(list);
        Collections.sort(list, new ForumSorter.ManualOrderComparator());
        assertEquals(Arrays.asList(d, a, b, c), items(list));
        // After the pinned D, swapping positions 2 and 3 puts C before B; saving and sorting again
        // must keep that.
        Collections.swap(list, 2, 3);
        ForumSorter.saveOrder(list);
        Collections.sort(list, new ForumSorter.ManualOrderComparator());
        assertEquals(Arrays.asList(d, a, c, b), items(list));
    }

    @Test
    public void movesOfferedByPosition() {
        assertFalse(MovePolicy.canMoveToStart(0, 3) || MovePolicy.canMoveUp(0, 3));
        assertTrue(MovePolicy.canMoveToEnd(0, 3));
        // Positions outside 0 to count-1, such as -1, or 3 out of 3, offer no move.
        assertFalse(MovePolicy.canMoveUp(-1, 3) || MovePolicy.canMoveDown(3, 3));
    }

    static ArrayList<Object> items(ArrayList<Object> rows) {
        ArrayList<Object> items = new ArrayList<>();
        for (Object r : rows) {
            items.add(((ForumsAdapter.Row) r).item);
        }
        return items;
    }
}
