package app.base;

/** Grouping of sorted rows: a row starts a new group when its key differs from the previous one. */
public class GroupUtils {

    public static boolean sameGroup(int previousKey, int key) {
        return previousKey == key;
    }
}
