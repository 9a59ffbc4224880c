package app.state;

import java.util.ArrayList;
import java.util.Comparator;

import app.counters.ForumMarks;
import app.ui.PreferenceUtils;
import model.ElementCodec;

/**
 * The manual order of the channels list: positions kept by ForumMarks, saved from the list as
 * shown, and the comparator that sorts by them (pinned channels first).
 */
public class ForumSorter {

    static ElementCodec elementOf(Object item) {
        if (item instanceof app.adapter.ForumsAdapter.Row) {
            item = ((app.adapter.ForumsAdapter.Row) item).item;
        }
        return item instanceof ElementCodec ? (ElementCodec) item : null;
    }

    /**
     * Gives the channels that have no position yet the places after the last one, in list order;
     * only in manual order, so the first manual order is the default order the list showed.
     */
    public static void normalize(ArrayList<Object> items) {
        if (PreferenceUtils.getInt("forums_list", "forums_sorting_mode_ini_value", 0, true) != 1) {
            return;
        }
        int max = -1;
        for (Object item : items) {
            ElementCodec e = elementOf(item);
            if (e != null) {
                max = Math.max(max, ForumMarks.getOrder(e).position);
            }
        }
        for (Object item : items) {
            ElementCodec e = elementOf(item);
            if (e != null && ForumMarks.getOrder(e).position < 0) {
                ForumMarks.setPosition(e, ++max);
            }
        }
    }

    /** Stores the list's order as the manual order. */
    public static void saveOrder(ArrayList<Object> items) {
        int position = 0;
        for (Object item : items) {
            ElementCodec e = elementOf(item);
            if (e != null) {
                ForumMarks.setPosition(e, position++);
            }
        }
    }

    /** Pinned channels first, then by manual position; other items after the channels. */
    public static class ManualOrderComparator implements Comparator<Object> {
        @Override
        public int compare(Object a, Object b) {
            ElementCodec left = elementOf(a);
            ElementCodec right = elementOf(b);
            if (left == null || right == null) {
                return left == right ? 0 : (left == null ? 1 : -1);
            }
            boolean leftPinned = ForumMarks.isPinned(left);
            if (leftPinned != ForumMarks.isPinned(right)) {
                return leftPinned ? -1 : 1;
            }
            return Integer.compare(ForumMarks.getOrder(left).position, ForumMarks.getOrder(right).position);
        }
    }
}
