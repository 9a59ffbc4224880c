package app.adapter;

import java.util.ArrayList;
import java.util.Comparator;

import model.ElementCodec;

/** The marks of one element in the expanded marks list: the element's heading and its marks. */
public class MarkGroup {
    public final int groupKey;
    public final ArrayList<Mark> marks = new ArrayList<Mark>();
    public ElementCodec element;

    public MarkGroup(int groupKey) {
        this.groupKey = groupKey;
    }

    public void add(Mark mark) {
        if (element == null) {
            element = mark.element;
        }
        marks.add(mark);
    }

    /** Orders marks by element (type, id), then newest first, so a group's marks come together. */
    public static class GroupOrder implements Comparator<Mark> {
        @Override
        public int compare(Mark a, Mark b) {
            int ta = a.element == null ? -1 : a.element.getType();
            int tb = b.element == null ? -1 : b.element.getType();
            if (ta != tb) {
                return ta < tb ? -1 : 1;
            }
            int ia = a.element == null ? -1 : a.element.getId();
            int ib = b.element == null ? -1 : b.element.getId();
            if (ia != ib) {
                return ia < ib ? -1 : 1;
            }
            return Integer.compare(b.id, a.id);
        }
    }
}
