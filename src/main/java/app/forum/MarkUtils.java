package app.forum;

import app.store.MarksStore;

/** Marks of an element as the element's page asks about them. */
public class MarkUtils {

    /** True when the element (category, id) has live marks. */
    public static boolean isMarked(int categoryId, int elementId) {
        return MarksStore.exists("SELECT 1 FROM marks WHERE el_type = ? AND el_id = ? AND state >= 0 LIMIT 1",
                categoryId, elementId);
    }
}
