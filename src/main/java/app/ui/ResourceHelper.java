/*
 * Looks up a resource id by name and type in the app's own package, falling back to the
 * application context when no context is given.
 */
package app.ui;

import android.content.Context;

import app.util.StringUtils;
import ru.talvovan.app_288000054410.ApplicationCustom;

public class ResourceHelper {
    /**
     * Returns -1 when the name or type is empty, when no context is available, or when the lookup
     * throws. Otherwise it returns what getIdentifier gives, which is 0 for a name that does not
     * exist.
     */
    public static int getResourceId(Context context, String resourceName, String defType) {
        String sName = StringUtils.orDefault(resourceName, "");
        if (sName.length() == 0)
            return -1;
        String sType = StringUtils.orDefault(defType, "");
        if (sType.length() == 0)
            return -1;
        if (context == null)
            context = ApplicationCustom.getAppContext();
        if (context == null)
            return -1;
        try {
            return context.getResources().getIdentifier(resourceName, defType, context.getPackageName());
        } catch (Exception e) {
            return -1;
        }
    }

    public static int getDrawableId(Context context, String resourceName)
    {
        return getResourceId(context, resourceName, "drawable");
    }

    public static int getRawId(Context context, String resourceName)
    {
        return getResourceId(context, resourceName, "raw");
    }
}
