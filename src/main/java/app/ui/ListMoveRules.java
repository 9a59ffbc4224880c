package app.ui;

/**
 * Where an item of an ordered list (the contact groups) may still move. The first item stays in
 * place, so the items from index 1 on are ordered among themselves; the last one can go neither
 * lower nor to the end.
 */
public class ListMoveRules {

    /** True when the item at index can move one place lower in a list of size items. */
    public static boolean canMoveLower(int index, int size) {
        return index > 0 && index < size - 1;
    }

    /** True when the item at index can move to the end of a list of size items. */
    public static boolean canMoveToEnd(int index, int size) {
        return canMoveLower(index, size);
    }
}
