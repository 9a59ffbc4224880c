/*
 * Applies a tapped preset tile. Its tag, set by buildDefaultColors to a "#RRGGBB" string, goes to
 * ColorPicker.setColorFromHtml; if parsing succeeds, ViewsRefresher rewrites every numeric field,
 * every seek bar, the hex field and the preview at once. A null view or a null or empty tag is
 * only logged.
 */
package app.ui;

import logging.Logger;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import ru.talvovan.app_288000054410.BaseActivity;

class ColorTileClickListener implements View.OnClickListener
{
    final BaseActivity activity;
    final EditText edRed;
    final EditText edGreen;
    final EditText edBlue;
    final SeekBar seekBarRed;
    final SeekBar seekBarGreen;
    final SeekBar seekBarBlue;
    final EditText htmlEdit;
    final LinearLayout chosenColorLayout;

    ColorTileClickListener(BaseActivity activity, EditText edRed, EditText edGreen, EditText edBlue,
                           SeekBar seekBarRed, SeekBar seekBarGreen, SeekBar seekBarBlue, EditText htmlEdit,
                           LinearLayout chosenColorLayout)
    {
        this.activity = activity;
        this.edRed = edRed;
        this.edGreen = edGreen;
        this.edBlue = edBlue;
        this.seekBarRed = seekBarRed;
        this.seekBarGreen = seekBarGreen;
        this.seekBarBlue = seekBarBlue;
        this.htmlEdit = htmlEdit;
        this.chosenColorLayout = chosenColorLayout;
    }

    @Override
    public void onClick(View colorView)
    {
        if (colorView == null)
        {
            Logger.warn("CPD", "color view is null");
            return;
        }
        Object objTag = colorView.getTag();
        // The tag must be a String or null; any other type makes this cast throw.
        String htmlValue = (String) objTag;
        if (htmlValue == null || htmlValue.length() == 0)
        {
            Logger.warn("CPD", "color view tag is null/empty");
            return;
        }
        ColorPicker.setColorFromHtml(htmlValue, activity, new ViewsRefresher());
    }

    class ViewsRefresher implements ColorPicker.OnColorUpdatedListener
    {
        @Override
        public void onColorUpdated()
        {
            // All three components changed together, so every view is refreshed rather than a
            // single component's.
            ColorPicker.refreshAllViews(edRed, edGreen, edBlue, seekBarRed, seekBarGreen, seekBarBlue, htmlEdit, chosenColorLayout);
        }
    }
}
