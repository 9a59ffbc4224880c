package app.element;

import android.content.Context;
import android.graphics.drawable.Drawable;

import model.ElementCodec;
import ru.talvovan.app_288000054410.ApplicationCustom;

/**
 * The icon of a channel or service: with its state shown, an alarm or unread icon when it has
 * alarms or unread messages; otherwise its own icon.
 */
public class ForumIcons {

    public static Drawable loadIcon(ElementCodec element, boolean withState) {
        if (withState && element != null) {
            String name = element.getUnreadCount(ElementCodec.COUNT_ALARMS) > 0 ? "forum_alarm"
                    : element.getUnreadCount(ElementCodec.COUNT_UNREAD) > 0 ? "forum_unread" : null;
            if (name != null) {
                Context ctx = ApplicationCustom.getAppContext();
                int res = ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
                if (res != 0) {
                    return ctx.getResources().getDrawable(res, null);
                }
            }
        }
        return ElementCodec.iconOf(element);
    }
}
