package utils;

import java.util.ArrayList;

import ru.talvovan.app_288000054410.BaseActivity;

/**
 * An entry of an option's submenu (the user page's "go to" entries): an option item with no
 * submenu of its own.
 */
public class MenuOption extends BaseActivity.OptionItem {

    public MenuOption(int id, boolean checkable, boolean separatedBefore, boolean separatedAfter, String iconName,
                      ArrayList<?> children, boolean checked, boolean enabled) {
        super(id, checkable, separatedBefore, separatedAfter, iconName, children, checked, false, children != null, enabled);
    }
}
