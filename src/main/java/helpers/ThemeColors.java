package helpers;

import android.content.Context;

import androidx.core.content.ContextCompat;

import ru.talvovan.app_288000054410.ApplicationCustom;
import ru.talvovan.app_288000054410.R;

/**
 * The theme's colours: the menu colour, which load() reads from the app's colour resources, and
 * the text colour of quoted messages.
 */
public class ThemeColors {

    /** Text of quoted messages in a chat. */
    public static final int QUOTE_TEXT_COLOR = 0xFF5F6B7A;

    /** Icons and text of menus. */
    public static int menuColor = 0xFF1E5AA8;

    public static void load(Context context) {
        Context c = context != null ? context : ApplicationCustom.getAppContext();
        if (c == null) {
            return;
        }
        menuColor = ContextCompat.getColor(c, R.color.colorPrimary);
    }
}
