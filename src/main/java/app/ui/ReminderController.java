package app.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

import app.core.ElementTypes;
import app.storage.ElementStorage;
import app.util.StringUtils;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.utils.Alarmer;

/**
 * The reminder the user set on an object (a user, category 2): its moment and text, chosen by date,
 * time or a quick choice ("in an hour", "tomorrow"...), kept in the element storage of type (3, 36)
 * under the object's key (the moment in epoch seconds) and "xmsg" + key (the escaped text). A change
 * is told to the screens by message 66 with arg1 36 and reschedules the alarms.
 */
public class ReminderController {
    public static final int SUBTYPE = 36;

    private final BaseActivity activity;
    private TextView captionText;
    private TextView timeText;
    private TextView dateText;
    private TextView defaultText;
    private EditText reminderText;
    private int objectId;
    private int categoryId;
    /** The reminder's moment in epoch ms (0 none) and text. */
    private long time;
    private String text = "";
    /** The moment being chosen on the screen. */
    private final Calendar chosen = Calendar.getInstance();

    public ReminderController(BaseActivity activity) {
        this.activity = activity;
    }

    /** Takes the screen's views; null views (a screen showing only the state) are skipped. */
    public void bindViews(TextView captionText, TextView timeText, ImageButton setTimeButton, TextView dateText,
                          ImageButton setDateButton, TextView defaultText, ImageButton setDefaultButton, EditText reminderText) {
        this.captionText = captionText;
        this.timeText = timeText;
        this.dateText = dateText;
        this.defaultText = defaultText;
        this.reminderText = reminderText;
        View.OnClickListener pickTime = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime();
            }
        };
        View.OnClickListener pickDate = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate();
            }
        };
        View.OnClickListener pickQuick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickQuick();
            }
        };
        listen(setTimeButton, pickTime);
        listen(timeText, pickTime);
        listen(setDateButton, pickDate);
        listen(dateText, pickDate);
        listen(setDefaultButton, pickQuick);
        listen(defaultText, pickQuick);
    }

    private static void listen(View v, View.OnClickListener l) {
        if (v != null) {
            v.setOnClickListener(l);
        }
    }

    private ElementStorage.Entry storage() {
        return ElementStorage.forType(ElementTypes.typeId(3, SUBTYPE));
    }

    private String key() {
        return categoryId == 2 ? String.valueOf(objectId) : categoryId + ":" + objectId;
    }

    /** Reads the object's reminder from the store and shows it. */
    public void load(int objectId, int categoryId) {
        this.objectId = objectId;
        this.categoryId = categoryId;
        ElementStorage.Entry entry = storage();
        long seconds = StringUtils.parseLong(entry.get(key(), ""), 0);
        setReminder(seconds * 1000L, StringUtils.unescape(entry.get("xmsg" + key(), "")));
    }

    /** Takes a reminder state (moment in epoch ms, 0 for none, and text) and shows it. */
    public void setReminder(long timeMillis, String text) {
        this.time = timeMillis > 0 ? timeMillis : 0;
        this.text = text == null ? "" : text;
        if (time > 0) {
            chosen.setTimeInMillis(time);
        } else {
            chosen.setTimeInMillis(System.currentTimeMillis() + 3600 * 1000L);
            chosen.set(Calendar.SECOND, 0);
        }
        if (reminderText != null) {
            reminderText.setText(this.text);
        }
        show();
    }

    private void show() {
        if (captionText != null) {
            captionText.setText(time > 0 ? "Напоминание установлено" : "Новое напоминание");
        }
        if (timeText != null) {
            timeText.setText(String.format("%02d:%02d", chosen.get(Calendar.HOUR_OF_DAY), chosen.get(Calendar.MINUTE)));
        }
        if (dateText != null) {
            dateText.setText(String.format("%02d.%02d.%04d", chosen.get(Calendar.DAY_OF_MONTH),
                    chosen.get(Calendar.MONTH) + 1, chosen.get(Calendar.YEAR)));
        }
        if (defaultText != null) {
            defaultText.setText("Быстрый выбор");
        }
    }

    public boolean hasReminder() {
        return time > 0;
    }

    /** The storage subtype of reminders (the arg1 of message 66 for them). */
    public int getObjectKey() {
        return SUBTYPE;
    }

    private void pickTime() {
        new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                chosen.set(Calendar.HOUR_OF_DAY, hourOfDay);
                chosen.set(Calendar.MINUTE, minute);
                chosen.set(Calendar.SECOND, 0);
                show();
            }
        }, chosen.get(Calendar.HOUR_OF_DAY), chosen.get(Calendar.MINUTE), true).show();
    }

    private void pickDate() {
        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                chosen.set(year, month, dayOfMonth);
                show();
            }
        }, chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void pickQuick() {
        new AlertDialog.Builder(activity).setTitle("Напомнить")
                .setItems(ReminderDialogHelper.relativeLabels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        applyQuick(which);
                    }
                }).show();
    }

    /**
     * Sets the chosen moment to a quick choice (ReminderDialogHelper.relativeOffsets): a number of
     * minutes from now, or a number of days / months from today at the default start time.
     */
    public void applyQuick(int index) {
        Point offset = ReminderDialogHelper.relativeOffsets[index];
        Calendar c = Calendar.getInstance();
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (offset.y > 0) {
            c.add(offset.x, offset.y);
        } else {
            c.add(offset.x, -offset.y);
            c.set(Calendar.HOUR_OF_DAY, ReminderDialogHelper.getDefaultStartHour());
            c.set(Calendar.MINUTE, ReminderDialogHelper.getDefaultStartMinute());
        }
        chosen.setTimeInMillis(c.getTimeInMillis());
        show();
    }

    /** Stores the chosen moment and text; false (with a message) for a moment not in the future. */
    public boolean save() {
        long millis = chosen.getTimeInMillis();
        if (millis <= System.currentTimeMillis()) {
            Toast.makeText(activity, "Напоминание можно ставить только на будущее", Toast.LENGTH_LONG).show();
            return false;
        }
        String newText = reminderText != null ? reminderText.getText().toString() : text;
        ElementStorage.Entry entry = storage();
        entry.put(key(), String.valueOf(millis / 1000));
        entry.put("xmsg" + key(), StringUtils.escape(newText));
        setReminder(millis, newText);
        changed();
        return true;
    }

    /** Removes the object's reminder. */
    public void delete() {
        ElementStorage.Entry entry = storage();
        entry.put(key(), "");
        entry.put("xmsg" + key(), "");
        setReminder(0, "");
        changed();
    }

    private static void changed() {
        MessageActions.send(66, SUBTYPE, 0, null);
        Alarmer.schedule();
    }
}
