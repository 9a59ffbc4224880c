/*
 * Builds a modal RGB color picker dialog and the static helpers its listeners call back into.
 * Three seek bars, three numeric fields and a 4x4 grid of preset tiles each hand a new value to
 * setColorComponent or setColorFromHtml. These store it in the shared components, then run an
 * OnColorUpdatedListener that pushes the value back out to the other views. While that push runs,
 * updating is true, so the seek bar listener and text watchers ignore the changes it causes. OK
 * reports mode 0 with the opaque color built from the components; the cancel button and other
 * dismissals report mode 1 with color 0.
 */
package app.ui;

import logging.Logger;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.util.StringUtils;
import app.marks.AppSettings;
import ru.talvovan.app_288000054410.ApplicationCustom;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.R;

/**
 * Color picker dialog. The chosen color is kept in the static red, green and blue fields, each
 * 0..255, so only one picker can be active at a time. show resets these fields and closes any
 * earlier dialog before it builds a new one.
 */
public class ColorPicker {
    private static int red;
    private static int green;
    private static int blue;
    /**
     * True once setColorFromRgb has stored a color; false while it runs, or if it hit an exception
     * and put the previous components back.
     */
    private static boolean parsed;
    /**
     * Set while one of the view-updating helpers below writes into the views. ColorSeekBarListener
     * and ColorTextWatcher return early while it is true, so a programmatic setText or setProgress
     * does not loop back into setColorComponent. Each helper clears it in a finally block, so an
     * exception cannot leave it set.
     */
    static boolean updating;

    private static Dialog dialog;
    private static PopupWindow popupWindow;
    /**
     * Computed in show from the app's text size setting and applied by setDigitWidth, so it must
     * be assigned before setDigitWidth runs, as show does.
     */
    public static float textScale;

    public interface OnColorChosenListener {
        /**
         * @param mode 0=ok, 1=cancel
         * @param color цвет RGB */
        void onColorChosen(int mode, int color);
    }

    /**
     * Fills layout with 16 clickable tiles in four rows of four, in the order of the list below,
     * each tagged with its "#RRGGBB" string and sharing listener. Each tile is fullColorSize / 6
     * wide and half that tall, so 1080 px gives 180 x 90 px tiles. Returns without change if
     * layout or context is null or fullColorSize is not positive.
     */
    public static void buildDefaultColors(Context context, LinearLayout layout, int fullColorSize, View.OnClickListener listener) {
        if (layout == null || context == null || fullColorSize <= 0)
            return;
        // Clearing first lets the grid be rebuilt into the same layout without duplicating tiles.
        layout.removeAllViews();
        layout.setOrientation(LinearLayout.VERTICAL);
        int colorSize = fullColorSize / 6;
        int[] colors = new int[4];
        for (int i = 0; i < colors.length; i++)
            colors[i] = colorSize;
        // Holds exactly 16 entries, read in row-major order through count; the nested loops index
        // it up to 15, so the row and column counts must not exceed what the list holds.
        ArrayList<String> colorsList = new ArrayList<>();
        colorsList.add("#000000");
        colorsList.add("#808080");
        colorsList.add("#0000FF");
        colorsList.add("#0080FF");
        colorsList.add("#00FFFF");
        colorsList.add("#FF0000");
        colorsList.add("#FF0080");
        colorsList.add("#FF00FF");
        colorsList.add("#008000");
        colorsList.add("#00FF00");
        colorsList.add("#80FF80");
        colorsList.add("#800080");
        colorsList.add("#8000FF");
        colorsList.add("#FFFF00");
        colorsList.add("#FF8080");
        colorsList.add("#FFFFFF");
        int count = 0;
        int p3 = ViewUtils.dpToPx(3, context);
        // 4 rows of 4 color tiles
        for (int row = 0; row < 4; row++) {
            LinearLayout linearLayout0 = new LinearLayout(context);
            LinearLayout.LayoutParams llp0 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayout0.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout0.setGravity(Gravity.CENTER_VERTICAL);
            linearLayout0.setLayoutParams(llp0);
            for (int i = 0; i < 4; i++) {
                LinearLayout linearLayout = new LinearLayout(context);
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Weight 1 on each cell spreads the four cells evenly across the row.
                llp.weight = 1.0f;
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setGravity(Gravity.CENTER_VERTICAL);
                linearLayout.setLayoutParams(llp);
                linearLayout.setPadding(p3, p3, 0, 0);

                LinearLayout colorLayout = new LinearLayout(context);
                LinearLayout.LayoutParams lp =
                        new LinearLayout.LayoutParams(colorSize, colorSize / 2);
                colorLayout.setOrientation(LinearLayout.HORIZONTAL);
                colorLayout.setLayoutParams(lp);
                Drawable dr = ResourceUtils.getDrawable(context, R.drawable.color_tile_background);
                String color = colorsList.get(count);
                if (dr != null) {
                    // The drawable is copied and mutated so that setting its color changes only
                    // this tile, not the state shared by every drawable from the same resource.
                    // The cast requires the resource to inflate to a GradientDrawable.
                    GradientDrawable gd = (GradientDrawable) dr.getConstantState().newDrawable().mutate();
                    gd.setColor(Color.parseColor(color));
                    BackgroundHelper.setBackground(colorLayout, gd);
                }
                // ColorTileClickListener reads this tag back as the color to apply.
                colorLayout.setTag(color);
                colorLayout.setOnClickListener(listener);

                linearLayout.addView(colorLayout);
                count++;

                linearLayout0.addView(linearLayout);
            }
            layout.addView(linearLayout0);
        }
    }

    /**
     * Color.rgb sets alpha to 255, so components 255, 128, 0 give 0xFFFF8000.
     */
    private static int currentColor() {
        return Color.rgb(red, green, blue);
    }

    /**
     * Run by setColorComponent and setColorFromHtml only after the new components are stored, so
     * implementations read the updated values.
     */
    public interface OnColorUpdatedListener {
        void onColorUpdated();
    }

    /**
     * The watcher receives htmlEdit as its textField. After a numeric field changes, it refreshes
     * the seek bar, the hex field and the preview, but not the numeric field being typed in.
     */
    public static TextWatcher createComponentWatcher(int mode, BaseActivity ca, SeekBar seekBar, EditText htmlEdit,
                                                     LinearLayout chosenColorLayout) {
        return new ColorTextWatcher(mode, ca, seekBar, htmlEdit, chosenColorLayout);
    }

    /**
     * Called after a seek bar moved. Writes the component chosen by mode (0 red, 1 green, 2 blue)
     * into editText, rewrites htmlEdit as six uppercase hex digits, e.g. 255, 128, 0 as "FF8000",
     * and repaints the preview. Any other mode logs a warning and changes nothing.
     */
    static void updateTextViews(int mode, EditText editText, EditText htmlEdit, LinearLayout chosenColorLayout) {
        updating = true;

        try {
            int color = -1;
            switch (mode) {
                case 0:
                    color = red;
                    break;
                case 1:
                    color = green;
                    break;
                case 2:
                    color = blue;
                    break;
            }

            // Stored components are never negative, so -1 here means mode matched no case.
            if (color < 0) {
                Logger.warn("CPD", String.format("invalidateCurrentColor wrong mode=%d", mode));
                return;
            }

            if (editText != null) {
                try {
                    // The caret position is saved before setText, which moves it, and restored
                    // afterwards. If it was -1 or lies past the new text, e.g. 3 when the new text
                    // is "7", the caret goes to the end instead.
                    int pos = editText.getSelectionStart();
                    String val = String.valueOf(color);
                    editText.setText(val);
                    if (pos < 0 || pos > val.length())
                        pos = val.length(); // end line
                    editText.setSelection(pos);
                } catch (Exception e) {}
            }
            if (htmlEdit != null) {
                try {
                    int pos = htmlEdit.getSelectionStart();
                    String val = String.format("%02X%02X%02X", red, green, blue);
                    htmlEdit.setText(val);
                    if (pos < 0 || pos > val.length())
                        pos = val.length(); // end line
                    htmlEdit.setSelection(pos);
                } catch (Exception e) {}
            }
            if (chosenColorLayout != null) {
                chosenColorLayout.setBackgroundColor(Color.rgb(red, green, blue));
                if (chosenColorLayout.getParent() != null) // hack redraw chosenColorLayout
                    ((View) chosenColorLayout.getParent()).invalidate();
            }
        }
        finally {
            updating = false;
        }
    }

    /**
     * Called after a numeric field was edited. Moves seekBar to the component chosen by mode and
     * rewrites htmlEdit and the preview, leaving the numeric field alone so the user's typing is
     * not replaced. With the max of 255 from tintSeekBar, progress equals the component value.
     */
    static void updateSeekBarAndText(int mode, SeekBar seekBar, EditText htmlEdit, LinearLayout chosenColorLayout) {
        updating = true;

        try {
            int color = -1;
            switch (mode) {
                case 0:
                    color = red;
                    break;
                case 1:
                    color = green;
                    break;
                case 2:
                    color = blue;
                    break;
            }

            if (color < 0) {
                Logger.warn("CPD", String.format("invalidateCurrentColor wrong mode=%d", mode));
                return;
            }

            if (seekBar != null) {
                try {
                    seekBar.setProgress(color);
                } catch (Exception e) {}
            }
            if (htmlEdit != null) {
                try {
                    int pos = htmlEdit.getSelectionStart();
                    String val = String.format("%02X%02X%02X", red, green, blue);
                    htmlEdit.setText(val);
                    if (pos < 0 || pos > val.length())
                        pos = val.length(); // end line
                    htmlEdit.setSelection(pos);
                } catch (Exception e) {}
            }
            if (chosenColorLayout != null) {
                chosenColorLayout.setBackgroundColor(Color.rgb(red, green, blue));
                if (chosenColorLayout.getParent() != null) // hack redraw chosenColorLayout
                    ((View) chosenColorLayout.getParent()).invalidate();
            }
        }
        finally {
            updating = false;
        }
    }

    /**
     * Called after a preset tile set all three components at once; writes every numeric field,
     * every seek bar, the hex field and the preview. Unlike the two single-component helpers, it
     * does not keep caret positions.
     */
    static void refreshAllViews(EditText edRed, EditText edGreen, EditText edBlue, SeekBar seekBarRed, SeekBar seekBarGreen, SeekBar seekBarBlue, EditText htmlEdit, LinearLayout chosenColorLayout) {
        updating = true;
        try {
            if (edRed != null)
                edRed.setText(String.valueOf(red));
            if (edGreen != null)
                edGreen.setText(String.valueOf(green));
            if (edBlue != null)
                edBlue.setText(String.valueOf(blue));
            if (seekBarRed != null)
                seekBarRed.setProgress(red);
            if (seekBarGreen != null)
                seekBarGreen.setProgress(green);
            if (seekBarBlue != null)
                seekBarBlue.setProgress(blue);
            if (htmlEdit != null)
                htmlEdit.setText(String.format("%02X%02X%02X", red, green, blue));
            if (chosenColorLayout != null)
                chosenColorLayout.setBackgroundColor(Color.rgb(red, green, blue));
        }
        finally {
            updating = false;
        }
    }

    /**
     * Sets the range to 0..255 so that progress maps one to one onto a component value, then tints
     * thumb and track with color. An exception from any step is swallowed, leaving the steps after
     * it undone.
     */
    public static void tintSeekBar(SeekBar seekBar, int color) {
        if (seekBar == null)
            return;
        try {
            seekBar.setMax(255);
            seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } catch (Exception e) {
        }
    }

    /**
     * Stores the red, green and blue bytes of rgb and drops its alpha, so 0x80FF8000 gives 255,
     * 128, 0. On an exception, the previous components are put back and parsed stays false.
     */
    private static void setColorFromRgb(int rgb) {
        parsed = false;
        int lastR = red;
        int lastG = green;
        int lastB = blue;
        try {
            red = Color.red(rgb);
            green = Color.green(rgb);
            blue = Color.blue(rgb);
            parsed = true;
        } catch (Exception e) {
            red = lastR;
            green = lastG;
            blue = lastB;
        }
    }

    // mode = 0 (red), 1 (green), 2 (blue)
    public static void setColorComponent(int colorValue, int mode, BaseActivity ca, OnColorUpdatedListener listener) {
        // An unknown mode is only logged: no component changes, no toast appears and the listener
        // is not called.
        if (mode != 0 && mode != 1 && mode != 2) {
            Logger.warn("CPD", String.format("setCurrentColorComponent wrong component=%d", mode));
            return;
        }

        String toastMessage = null;
        try {
            // In range, the value is stored and the listener runs. The finally block still runs
            // after this return but finds no message.
            if (colorValue >= 0 && colorValue <= 255) {
                switch (mode) {
                    case 0:
                        red = colorValue;
                        break;
                    case 1:
                        green = colorValue;
                        break;
                    case 2:
                        blue = colorValue;
                        break;
                }

                if (listener != null)
                    listener.onColorUpdated();

                return;
            }

            // Out of range, e.g. -1 or 300, the component keeps its old value and a
            // component-specific error toast is chosen. The listener is not called, so the other
            // views are not synced.
            switch (mode) {
                case 0:
                    toastMessage = "Неправильное значение оттенка красного!";
                    break;
                case 1:
                    toastMessage = "Неправильное значение оттенка зеленого!";
                    break;
                case 2:
                    toastMessage = "Неправильное значение оттенка синего!";
                    break;
            }

            Logger.warn("CPD", String.format("setCurrentColorComponent wrong value=%d for component=%d", colorValue, mode));
        } finally {
            // The toast is shown only when BaseActivity.isAlive accepts the activity.
            if (toastMessage != null && toastMessage.length() > 0) {
                if (BaseActivity.isAlive(ca))
                    Toast.makeText(ca, toastMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Parses htmlColor with Color.parseColor, which accepts forms such as "#RRGGBB", stores the
     * result through setColorFromRgb and then runs listener. If parsing throws, the exception and
     * the input are logged, the components stay unchanged and an error toast is shown instead of
     * calling listener.
     */
    static void setColorFromHtml(String htmlColor, BaseActivity ca, OnColorUpdatedListener listener) {
        String toastMessage = null;
        try {
            try {
                Integer col = Color.parseColor(htmlColor);
                setColorFromRgb(col);

                if (listener != null)
                    listener.onColorUpdated();

                return;
            } catch (Exception e) {
                Logger.logException(e);
                Logger.warn("CPD", String.format("setCurrentColorFromHtmlValue except htmlValue=%s", StringUtils.orDefault(htmlColor, "(null)")));
            }
            toastMessage = "Неправильное значение html-цвета!";
        } finally {
            if (toastMessage != null && toastMessage.length() > 0) {
                if (BaseActivity.isAlive(ca))
                    Toast.makeText(ca, toastMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fixes editText's width to fit digitCount nines in the app typeface at the field's text size,
     * plus its left and right padding. If a nine measures 10 px and each side has 8 px of padding,
     * three digits give 46 px. Weight 0 keeps the row from stretching it.
     */
    public static void setDigitWidth(EditText editText, int digitCount, Context context) {
        if (editText == null)
            return;

        // Font and scale are applied first so that getTextSize below returns the scaled size.
        ViewUtils.applyFont(editText, context);
        ViewUtils.setTextScale(editText, textScale);

        TextPaint textPaint = new TextPaint();
        Typeface tf = AppSettings.getTypeface();
        textPaint.setTypeface(tf);
        textPaint.setTextSize(editText.getTextSize());

        StringBuilder samp = new StringBuilder();
        for (int i = 0; i < digitCount; i++)
            samp.append("9");

        float width = textPaint.measureText(samp.toString(), 0, samp.length());

        width += editText.getPaddingLeft() + editText.getPaddingRight();
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams((int) width, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 0;
        editText.setLayoutParams(layoutParams);
    }

    /**
     * Opens the picker preset to color, with its alpha ignored, and reports the outcome through
     * listener. A null context returns after any old dialog is closed, without calling listener.
     */
    public static void show(BaseActivity context, int color, OnColorChosenListener listener) {
        red = 0;
        green = 0;
        blue = 0;
        updating = false;

        BaseActivity.dismissPopup(popupWindow);
        popupWindow = null;
        BaseActivity.dismissDialog(dialog);
        dialog = null;

        if (context == null) {
            Logger.warn("CPD", "showDialogForReminderDateTimePick no context");
            return;
        }

        // Must run after the reset above and before any view is filled, since every view below
        // reads the static components.
        setColorFromRgb(color);

        popupWindow = null;
        LayoutInflater inflaterDialog = BaseActivity.getInflater(context);
        LinearLayout dialogLayout =
                (LinearLayout) inflaterDialog.inflate(R.layout.color_picker_dialog_layout, null);
        dialog = DialogFactory.create(context, dialogLayout);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        textScale = ViewUtils.getTextScale((int) AppSettings.getTextSize());

        LinearLayout linearLayout;
        NinePatchDrawable np;
        int padding;

        linearLayout = (LinearLayout) dialogLayout.findViewById(R.id.colorPickerDialogTopPart);
        np = (NinePatchDrawable) ResourceUtils.getDrawable(context, R.mipmap.login_top);
        BackgroundHelper.setBackground(linearLayout, np);

        padding = ViewUtils.dpToPx(15, context);
        linearLayout = (LinearLayout) dialogLayout.findViewById(R.id.colorPickerDialogCaptionLayout);
        np = (NinePatchDrawable) ResourceUtils.getDrawable(context, R.mipmap.login_top_content);
        BackgroundHelper.setBackground(linearLayout, np);
        linearLayout.setPadding(0, 0, 0, padding);

        padding = ViewUtils.dpToPx(10, context);
        linearLayout = (LinearLayout) dialogLayout.findViewById(R.id.colorPickerDialogMiddlePart);
        np = (NinePatchDrawable) ResourceUtils.getDrawable(context, R.mipmap.login_bottom_content);
        BackgroundHelper.setBackground(linearLayout, np);
        linearLayout.setPadding(padding, 0, padding, 0);

        linearLayout = (LinearLayout) dialogLayout.findViewById(R.id.colorPickerDialogBottomPart);
        np = (NinePatchDrawable) ResourceUtils.getDrawable(context, R.mipmap.login_bottom);
        BackgroundHelper.setBackground(linearLayout, np);

        ViewUtils.applyFont((TextView) dialogLayout.findViewById(R.id.colorPickerDialogCaptionText), context);
        ViewUtils.applyFont((TextView) dialogLayout.findViewById(R.id.colorPickerDialogChoseColorCaptionText), context);

        ViewUtils.applyFont((TextView) dialogLayout.findViewById(R.id.colorPickerDialogHtmlCaptionText), context);

        final LinearLayout defColorsLayout = (LinearLayout) dialogLayout.findViewById(R.id.colorPickerDialogDefColorsLayout);
        Point size = DisplayUtils.getDisplaySize(context);
        // Taking the smaller of the two dimensions gives the same tile size whichever way they are
        // swapped.
        int fullColorSize = Math.min(size.x, size.y);
        final LinearLayout chosenColorLayout = (LinearLayout) dialogLayout.findViewById(R.id.colorPickerDialogChosenColorLayout);
        chosenColorLayout.setBackgroundColor(Color.rgb(red, green, blue));
        final SeekBar seekBarRed = (SeekBar) dialogLayout.findViewById(R.id.colorPickerDialogRedSeekBar);
        tintSeekBar(seekBarRed, Color.parseColor("#F00000"));
        // The tag "0", "1" or "2" tells the shared ColorSeekBarListener which component the bar
        // controls. Progress is set before the listener is attached at the end of this block, so
        // this initial fill triggers no callback.
        seekBarRed.setTag(String.valueOf(0));
        seekBarRed.setProgress(red);
        final SeekBar seekBarGreen = (SeekBar) dialogLayout.findViewById(R.id.colorPickerDialogGreenSeekBar);
        tintSeekBar(seekBarGreen, Color.parseColor("#008000"));
        seekBarGreen.setTag(String.valueOf(1));
        seekBarGreen.setProgress(green);
        final SeekBar seekBarBlue = (SeekBar) dialogLayout.findViewById(R.id.colorPickerDialogBlueSeekBar);
        tintSeekBar(seekBarBlue, Color.parseColor("#0000CF"));
        seekBarBlue.setTag(String.valueOf(2));
        seekBarBlue.setProgress(blue);
        final EditText htmlEdit = (EditText) dialogLayout.findViewById(R.id.colorPickerDialogHtmlColorEdit);
        setDigitWidth(htmlEdit, 7, context);
        htmlEdit.setText(String.format("%02X%02X%02X", red, green, blue));
        final EditText edRed = (EditText) dialogLayout.findViewById(R.id.colorPickerDialogRedEdit);
        setDigitWidth(edRed, 3, context);
        // Text is set before the watcher is added, so the initial value does not pass through
        // setColorComponent; the same order holds for green and blue.
        edRed.setText(String.valueOf(red));
        edRed.addTextChangedListener(createComponentWatcher(0, context, seekBarRed, htmlEdit, chosenColorLayout));
        final EditText edGreen = (EditText) dialogLayout.findViewById(R.id.colorPickerDialogGreenEdit);
        setDigitWidth(edGreen, 3, context);
        edGreen.setText(String.valueOf(green));
        edGreen.addTextChangedListener(createComponentWatcher(1, context, seekBarGreen, htmlEdit, chosenColorLayout));
        final EditText edBlue = (EditText) dialogLayout.findViewById(R.id.colorPickerDialogBlueEdit);
        setDigitWidth(edBlue, 3, context);
        edBlue.setText(String.valueOf(blue));
        edBlue.addTextChangedListener(createComponentWatcher(2, context, seekBarBlue, htmlEdit, chosenColorLayout));

        // seekbar listeners
        SeekBar.OnSeekBarChangeListener seekBarListener = new ColorSeekBarListener(edRed, edGreen, edBlue, context, htmlEdit, chosenColorLayout);
        // One listener instance serves all three bars and tells them apart by tag.
        seekBarRed.setOnSeekBarChangeListener(seekBarListener);
        seekBarGreen.setOnSeekBarChangeListener(seekBarListener);
        seekBarBlue.setOnSeekBarChangeListener(seekBarListener);

        buildDefaultColors(context, defColorsLayout, fullColorSize, new ColorTileClickListener(context, edRed, edGreen, edBlue, seekBarRed, seekBarGreen, seekBarBlue, htmlEdit, chosenColorLayout));

        // OK button
        final ImageButton btnOk = (ImageButton) dialogLayout.findViewById(R.id.colorPickerDialogBtnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onColorChosen(0, currentColor());
                // The dismiss listener is removed first, so dismissing the dialog after this mode
                // 0 report does not also report mode 1.
                if (dialog != null)
                    dialog.setOnDismissListener(null);
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        });

        // Cancel button
        final ImageButton btnCancel = (ImageButton) dialogLayout.findViewById(R.id.colorPickerDialogBtnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onColorChosen(1, 0);
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        });
        // Runs on every dismissal except after OK, including the back key and a touch outside the
        // dialog, and reports mode 1.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The parameter shadows the static field, hence the qualified name. The reference
                // is cleared only while it still points at this dialog, so a dismissal of an
                // earlier dialog arriving after show built a new one does not drop the new one.
                if (ColorPicker.dialog == dialog)
                    ColorPicker.dialog = null;
                if (listener != null)
                    listener.onColorChosen(1, 0);
            }
        });

        dialog.show();
    }
}
