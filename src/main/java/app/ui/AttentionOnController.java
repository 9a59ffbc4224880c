package app.ui;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import app.core.ElementTypes;
import app.storage.ElementStorage;
import app.util.StringUtils;
import ru.talvovan.app_288000054410.BaseActivity;

/**
 * The attention flag the user set on an object: a level (1 simple, 2 important, 3 do not forget)
 * and a text, kept in the element storage of type (3, subtype) under the object id as
 * "level;escaped text". Chosen on the one-flag screen with three radio buttons; a change is told to
 * the screens by message 66 with arg1 the subtype.
 */
public class AttentionOnController {
    private static final String[] ICONS = {"vmg_atton_gray", "vmg_atton_blue", "vmg_atton_yellow", "vmg_atton_red"};

    private final BaseActivity activity;
    private EditText textEdit;
    private final RadioButton[] buttons = new RadioButton[3];
    private int subtype;
    private int objectId;
    private int level;
    private String text = "";

    public AttentionOnController(BaseActivity activity) {
        this.activity = activity;
    }

    /** The icon of a flag level (0 none). */
    public static String iconFor(int level) {
        return "@drawable;" + ICONS[level >= 0 && level < ICONS.length ? level : 0];
    }

    /** Takes the screen's views (all null on a screen that only shows the state). */
    public void bindViews(EditText textEdit, RadioButton simple, RadioButton important, RadioButton doNotForget,
                          ImageView simpleImg, ImageView importantImg, ImageView doNotForgetImg) {
        this.textEdit = textEdit;
        buttons[0] = simple;
        buttons[1] = important;
        buttons[2] = doNotForget;
        ImageView[] images = {simpleImg, importantImg, doNotForgetImg};
        for (int i = 0; i < 3; i++) {
            final int chosen = i;
            if (images[i] != null) {
                showIcon(images[i], iconFor(i + 1), 1f);
                images[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        check(chosen + 1);
                    }
                });
            }
            if (buttons[i] != null) {
                buttons[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        if (isChecked) {
                            check(chosen + 1);
                        }
                    }
                });
            }
        }
    }

    private void check(int chosenLevel) {
        for (int i = 0; i < 3; i++) {
            if (buttons[i] != null && buttons[i].isChecked() != (i + 1 == chosenLevel)) {
                buttons[i].setChecked(i + 1 == chosenLevel);
            }
        }
    }

    /** Takes the flag state of an object and shows it; store writes it at once. */
    public void setState(int subtype, int objectId, int level, String text, boolean store) {
        this.subtype = subtype;
        this.objectId = objectId;
        this.level = Math.max(0, Math.min(3, level));
        this.text = text == null ? "" : text;
        showState();
        if (store) {
            write();
        }
    }

    private void showState() {
        if (textEdit != null) {
            textEdit.setText(text);
        }
        check(level);
    }

    /** The level the screen shows (the stored one without buttons). */
    private int chosenLevel() {
        for (int i = 0; i < 3; i++) {
            if (buttons[i] != null && buttons[i].isChecked()) {
                return i + 1;
            }
        }
        return buttons[0] != null ? 1 : level;
    }

    /** Stores the flag as the screen shows it (level and text). */
    public void setMark() {
        level = chosenLevel();
        if (textEdit != null) {
            text = textEdit.getText().toString();
        }
        write();
    }

    /** Removes the object's flag. */
    public void removeMark() {
        level = 0;
        text = "";
        write();
        showState();
    }

    /** Drops the screen's changes: it shows the stored flag again. */
    public void cancel() {
        showState();
    }

    private void write() {
        ElementStorage.Entry entry = ElementStorage.forType(ElementTypes.typeId(3, subtype));
        entry.put(String.valueOf(objectId), level > 0 ? level + ";" + StringUtils.escape(text) : "");
        MessageActions.send(66, subtype, 0, null);
    }

    /** Shows an icon spec in the view at a scale of its size. */
    public void showIcon(ImageView view, String icon, float scale) {
        if (view == null) {
            return;
        }
        view.setImageDrawable(ResourceUtils.getDrawable(icon));
        view.setScaleX(scale);
        view.setScaleY(scale);
    }
}
