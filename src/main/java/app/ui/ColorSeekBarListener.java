/*
 * Turns a move of any of the three seek bars into a stored component, then syncs that component's
 * numeric field, the hex field and the preview. Each callback builds a TextUpdater for the moved
 * component, and ColorPicker.setColorComponent runs it only after accepting the value.
 */
package app.ui;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import app.util.StringUtils;
import ru.talvovan.app_288000054410.BaseActivity;

/**
 * One instance is shared by the red, green and blue bars. The bar's tag ("0", "1" or "2", set in
 * show) selects the component; a missing or unknown tag is ignored. Programmatic progress changes
 * return early on ColorPicker.updating.
 */
class ColorSeekBarListener implements SeekBar.OnSeekBarChangeListener
{
    final BaseActivity activity;
    final EditText edRed;
    final EditText edGreen;
    final EditText edBlue;
    final EditText htmlEdit;
    final LinearLayout chosenColorLayout;

    ColorSeekBarListener(EditText edRed, EditText edGreen, EditText edBlue, BaseActivity activity, EditText htmlEdit,
                         LinearLayout chosenColorLayout)
    {
        this.edRed = edRed;
        this.edGreen = edGreen;
        this.edBlue = edBlue;
        this.activity = activity;
        this.htmlEdit = htmlEdit;
        this.chosenColorLayout = chosenColorLayout;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        if (ColorPicker.updating)
            return;
        if (seekBar == null)
            return;
        // -1 is the fallback passed to getTagInt. A number above 2 passes this check, leaves
        // textField null, and is then rejected by setColorComponent as an unknown mode.
        int component = StringUtils.getTagInt(seekBar, -1);
        if (component < 0)
            return;
        EditText textField = null;
        switch (component)
        {
            case 0:
                textField = edRed;
                break;
            case 1:
                textField = edGreen;
                break;
            case 2:
                textField = edBlue;
                break;
        }
        // fromUser is not checked, so any change made outside an updating block is stored, whether
        // it came from the user or from code. With max 255 from tintSeekBar, progress normally
        // stays in range and no toast appears.
        ColorPicker.setColorComponent(progress, component, activity, new TextUpdater(component, textField));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }

    /**
     * Writes the stored component back into its numeric field and refreshes the hex field and
     * preview, using the views held by the outer listener.
     */
    class TextUpdater implements ColorPicker.OnColorUpdatedListener
    {
        private final int component;
        private final EditText textField;

        TextUpdater(int component, EditText textField)
        {
            this.component = component;
            this.textField = textField;
        }

        @Override
        public void onColorUpdated()
        {
            ColorPicker.updateTextViews(component, textField, htmlEdit, chosenColorLayout);
        }
    }
}
