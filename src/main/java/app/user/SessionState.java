package app.user;

import android.content.Context;

import app.elements.ElementFactory;
import model.ElementCodec;
import ru.talvovan.app_288000054410.ApplicationCustom;

/** State of the session's screens: the last element opened and whether pages swipe. */
public class SessionState {

    static final String PREFS = "session_state";

    /** Stores the element so the next lookup by its key finds it as shown. */
    public static void updateElement(ElementCodec element) {
        if (element != null) {
            ElementFactory.save(element);
            ApplicationCustom.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("last_element", element.getKey()).apply();
        }
    }

    /** Swiping between an element's pages, on unless the user turned it off. */
    public static boolean shouldUseSwipe() {
        return ApplicationCustom.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean("use_swipe", true);
    }
}
