package app.ui;

import android.view.View;

import ru.talvovan.app_288000054410.BaseActivity;

/**
 * An action bar icon the blink animation (AnimatorManager id 333) redraws: the view, the tag that
 * says which count and icon it shows, and the activity that supplies the count.
 */
public class ViewTag {
    public View view;
    public String tag;
    public BaseActivity activity;

    public ViewTag(View view, String tag, BaseActivity activity) {
        this.view = view;
        this.tag = tag;
        this.activity = activity;
    }
}
