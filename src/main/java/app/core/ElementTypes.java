package app.core;

/** Storage type ids: a kind and a sub-kind joined into one number (3, 37 gives 3037). */
public class ElementTypes {

    public static int typeId(int kind, int subKind) {
        return kind * 1000 + subKind;
    }
}
