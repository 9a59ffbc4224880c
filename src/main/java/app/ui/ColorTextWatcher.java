/*
 * Turns edits in one numeric field into the matching stored component, then syncs the seek bar,
 * hex field and preview through SeekBarUpdater. onTextChanged keeps the latest text, and
 * afterTextChanged parses it unless ColorPicker.updating is set.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import app.util.StringUtils;
import ru.talvovan.app_288000054410.BaseActivity;

class ColorTextWatcher implements TextWatcher
{
    final BaseActivity activity;
    final SeekBar seekBar;
    final int component;
    /**
     * In show, this holds the hex field, not the field being watched; SeekBarUpdater rewrites it.
     */
    final EditText textField;
    final LinearLayout layout;
    private String lastText;

    ColorTextWatcher(int component, BaseActivity activity, SeekBar seekBar, EditText textField, LinearLayout layout)
    {
        this.component = component;
        this.activity = activity;
        this.seekBar = seekBar;
        this.textField = textField;
        this.layout = layout;
        lastText = "";
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        lastText = s.toString();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        if (ColorPicker.updating)
            return;
        // A value outside 0..255, such as "300", or the -1 fallback if StringUtils.parseInt cannot
        // read the text, gets an error toast and leaves the component and the seek bar unchanged.
        int value = StringUtils.parseInt(lastText, -1);
        ColorPicker.setColorComponent(value, component, activity, new SeekBarUpdater());
    }

    class SeekBarUpdater implements ColorPicker.OnColorUpdatedListener
    {
        @Override
        public void onColorUpdated()
        {
            ColorPicker.updateSeekBarAndText(component, seekBar, textField, layout);
        }
    }
}
