package app.ui;

/**
 * Which moves a list offers for the item at a position: to the start or one up when it is not
 * first, one down or to the end when it is not last.
 */
public class MovePolicy {

    static boolean inList(int position, int size) {
        return position >= 0 && position < size;
    }

    public static boolean canMoveToStart(int position, int size) {
        return inList(position, size) && position > 0;
    }

    public static boolean canMoveUp(int position, int size) {
        return inList(position, size) && position > 0;
    }

    public static boolean canMoveDown(int position, int size) {
        return inList(position, size) && position < size - 1;
    }

    public static boolean canMoveToEnd(int position, int size) {
        return inList(position, size) && position < size - 1;
    }
}
