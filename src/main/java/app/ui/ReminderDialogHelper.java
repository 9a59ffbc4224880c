/*
 * Builds and runs a modal dialog that sets, changes or removes a reminder. A reminder is either
 * one-time (a day plus an HH:MM time, or a quick relative offset) or periodic (a daily, weekly,
 * monthly or yearly rule with a start date and an optional end date). showReminderDialog first
 * checks exact-alarm permission and dismisses any earlier dialog and popup. It then inflates the
 * layout, wires every control, fills defaults and any saved seconds or rule string, and shows the
 * dialog. Closing reports through ReminderCallback with action 0, 1 or 2, and a shared flag stops
 * the dismiss listener from reporting a second time. The small static helpers convert between
 * HH:MM text, half-hour slots and epoch seconds.
 */
package app.ui;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import app.adapter.StringListAdapter;
import app.util.StringUtils;
import logging.Logger;
import ru.talvovan.app_288000054410.ApplicationCustom;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.R;
import ru.talvovan.app_288000054410.utils.FlowLayout;

/**
 * All members are static, so a dialog's state lives in static fields shared by every caller.
 * showReminderDialog resets them at its start. Helpers such as computeRemindTime read
 * pickedDayMillis, which only fillDefaultTime and the dialog's calendar listener write.
 */
public class ReminderDialogHelper {

    /**
     * Invoked from the dialog's listeners. The calls made in this class are: a one-time choice
     * passes action 0 with positive seconds and a null rule; a periodic choice passes 0 with -1
     * and the rule; delete passes 1 with 0 and null; cancel, or any other dismissal with no result
     * yet, passes 2 with 0 and null.
     */
    public interface ReminderCallback {

        /**
         * @param action 0 — отметить, 1 — удалить, 2 — отмена
         * @param remindSeconds время напоминания (в секундах с начала эпохи)
         * @param reminderRule правило периодического напоминания
         */
        void onReminderResult(int action, int remindSeconds, String reminderRule);
    }

    /**
     * The quick-pick spinner shows these after a prompt row, so label i sits at spinner position i
     * + 1 and is resolved through relativeOffsets[i]. The spinner code uses no offset for a
     * position beyond relativeOffsets.length, and the reminder is then reported at the current
     * minute, so this array and relativeOffsets are kept the same length (eleven each).
     */
    public static String[] relativeLabels = {
        "Через 5 минут",
        "Через 10 минут",
        "Через 30 минут",
        "Через час",
        "Через 2 часа",
        "Через 6 часов",
        "Завтра",
        "Послезавтра",
        "Через 3 дня"
        ,"Через неделю"
        ,"Через месяц"
    };

    /**
     * Built once when the class loads, by copying the element references of relativeLabels into a
     * new ArrayList. Assigning new elements to the array afterwards does not change this list, and
     * the list is what the dialog actually shows.
     */
    public static ArrayList<String> relativeLabelList = new ArrayList<>(Arrays.asList(relativeLabels));

    /**
     * Same count and order as relativeLabels and relativeOffsets, one entry per offset.
     */
    public static String[] absoluteLabels = {
        "На 5 минут",
        "На 10 минут",
        "На 30 минут",
        "На час",
        "На 2 часа",
        "На 6 часов",
        "До завтра",
        "До послезавтра",
        "На 3 дня"
        ,"На неделю"
        ,"На месяц"
    };

    // x — поле Calendar для add (12 = MINUTE, 6 = DAY_OF_YEAR, 2 = MONTH), y — величина.
    // Отрицательная y: время ставится на начало напоминаний по умолчанию.
    public static Point[] relativeOffsets = {
        new Point(12, 5), // 5 минут
        new Point(12, 10), // 10 минут
        new Point(12, 30), // 30 минут
        new Point(12, 60), // ровно час
        new Point(12, 60*2), // ровно 2 часа
        new Point(12, 360), // ровно 6 часов
        new Point(6, -1), // Добавить 1 день
        new Point(6, -2), // Добавить 2 дня
        new Point(6, -3), // Добавить 3 дня
        new Point(6, -7), // Добавить неделю
        new Point(2, -1)  // Добавить месяц
    };

    /**
     * Twelve entries in Calendar.MONTH order, index 0 for Calendar.JANUARY. Because of this order,
     * a yearly spinner position can be passed to or taken from Calendar.MONTH directly, as the
     * yearly defaults near the end of showReminderDialog do.
     */
    public static String[] monthNames = { "январь", "февраль", "март", "апрель", "май", "июнь", "июль", "август", "сентябрь", "октябрь", "ноябрь", "декабрь" };

    /**
     * Ten entries: positions 0 to 2 are day groups and positions 3 to 9 run Monday to Sunday. The
     * OK handler maps these positions to the tokens everyday, workday, weekend, m, tu, w, th, f,
     * sa, su. The setup code maps Calendar.DAY_OF_WEEK onto positions 3 to 9. The order here must
     * stay in step with both switches.
     */
    public static String[] weekdayNames = { "день", "рабочий день", "выходной", "понедельник", "вторник", "среда", "четверг", "пятница", "суббота", "воскресенье" };

    /**
     * Five ordinal choices for the weekday-in-month spinners. The selected position, 0 to 4, is
     * stored as weekday_index, and restoring a rule accepts only 0 to 4. The defaults reach
     * position 4 from a fifth occurrence in the month.
     */
    public static String[] monthDayOptions = { "1", "2", "3", "4", "последн."};

    /**
     * The dialog most recently built by showReminderDialog, or null. Each closing path dismisses
     * it and then sets the field to null. The dismiss listener clears it only while it still
     * points at the dialog being dismissed.
     */
    private static Dialog dialog = null;

    /**
     * Local midnight, in milliseconds, of the day last tapped in the CalendarPicker. It is 0 when
     * no day has been tapped since fillDefaultTime, and then computeRemindTime falls back to the
     * picker's own date.
     */
    private static long pickedDayMillis = 0;

    private static int pendingIndex = 0;

    /**
     * The half-hour list popup shown under a time field, or null. Opening a new list, choosing a
     * row or starting a new dialog first dismisses the previous popup, so at most one is open.
     */
    private static PopupWindow timePopup = null;

    /**
     * Local midnight, in milliseconds, of the periodic start day. Setup sets it to today, and a
     * saved date_begin or a day picked in the DatePickerDialog replaces it. The OK handler adds
     * the time of day to it before requiring the result to lie in the future.
     */
    private static long startDateMillis = 0;
    /**
     * Same form for the optional end day. 0 means no end date, and the OK handler uses the value
     * only while the end check box is checked.
     */
    private static long endDateMillis = 0;

    /**
     * Each flag swallows the first onItemSelected that reaches its spinner's listener, so the
     * selection made while the dialog is being filled does not click a radio button. Later
     * selections switch the matching radio button on. showReminderDialog sets all six back to
     * true, because these static fields outlive a dialog.
     */
    static boolean skipFirstMonthlyWeekdaySelect = true;
    static boolean skipFirstMonthlyIndexSelect = true;

    /**
     * The same one-shot skip for the four yearly spinners: month, index, weekday and
     * weekday-month.
     */
    static boolean skipFirstYearlyMonthSelect = true;
    static boolean skipFirstYearlyIndexSelect = true;
    static boolean skipFirstYearlyWeekdaySelect = true;
    static boolean skipFirstYearlyWeekdayMonthSelect = true;

    /**
     * Starts from true and changes the result only when Logger.isSdkAtLeast(31) holds. From that
     * level on it asks AlarmManager.canScheduleExactAlarms, and a missing AlarmManager counts as
     * not allowed. On a false result, showReminderDialog sends the user to the system request
     * screen instead of opening the dialog.
     */
    public static boolean hasExactAlarmPermission(final BaseActivity activity) {

        boolean isExactAlarmAllowed = true;

        if (Logger.isSdkAtLeast(31)) {

            AlarmManager alarmManager = (AlarmManager) ApplicationCustom.getAppContext().getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                isExactAlarmAllowed = alarmManager.canScheduleExactAlarms();
            } else {
                isExactAlarmAllowed = false;
            }
        }

        return (isExactAlarmAllowed);
    }

    /**
     * Inverse of the 48-row half-hour list: an even slot is on the hour and an odd slot is half
     * past. Example: 21 gives hours 10 and minutes 30, 47 gives 23:30, and 48 or any negative slot
     * gives (-1, -1).
     */
    public static Point timeFromHalfHourSlot(int index) {

        Point result = new Point(-1, -1);

        if (index < 0) {
            return result;
        }

        int hours = index / 2;
        if (hours >= 24) {
            return result;
        }

        int minutes = (index % 2 == 0) ? 0 : 30;

        result.x = hours;
        result.y = minutes;

        return result;
    }

    /**
     * Reads the text in front of the first ':' as hours and the next ':'-delimited piece as
     * minutes, using StringUtils.LineReader. Hours must end up in 0 to 23 and minutes in 0 to 59.
     * Any null, empty, unparseable or out-of-range input yields (-1, -1). Example: "08:30" gives
     * (8, 30), while "24:00" and "7:60" give (-1, -1).
     */
    public static Point parseTimePoint(final String timeString) {

        Point timePoint = new Point(-1 , -1);

        if (
                (timeString == null)
                ||
                (timeString.length() == 0)
        ) {
            return timePoint;
        }

        StringUtils.LineReader lineReader = new StringUtils.LineReader(timeString);

        String hoursString = lineReader.readUntil(":");

        String minutesString = lineReader.readUntil(":");

        // trim() is called on each piece, so a null piece from readUntil would throw
        // NullPointerException. StringUtils.parseInt receives -1 as its fallback, and a negative
        // value then fails the range checks below.
        int hoursValue = StringUtils.parseInt(hoursString.trim(), -1);

        int minutesValue = StringUtils.parseInt(minutesString.trim(), -1);

        if ((hoursValue < 0) || (hoursValue >= 24)) {
            return timePoint;
        }

        if ((minutesValue < 0) || (minutesValue >= 60)) {
            return timePoint;
        }

        timePoint.x = hoursValue;
        timePoint.y = minutesValue;

        return timePoint;
    }

    /**
     * Reads the whole text with Integer.valueOf. Any failure returns defaultVal, for example empty
     * text, a leading space, a lone sign or a value beyond int range. Example: "12" gives 12,
     * while " 12" and "" give the default. Callers pass -1 and then reject anything that is not
     * positive.
     */
    public static int readIntOr(EditText edit, int defaultVal) {

        if (edit == null) {
            return defaultVal;
        }

        int value;

        try {
            value = Integer.valueOf(edit.getText().toString());
        } catch (Exception e) {
            value = defaultVal;
        }

        return value;
    }

    /**
     * Returns epoch seconds for the one-time reminder: the chosen day's local midnight plus the
     * HH:MM in timeEdit, read as a duration. The day is pickedDayMillis when the user tapped the
     * calendar, otherwise the picker's current date. Example: a midnight of M seconds and "14:05"
     * give M + 50,700. Returns 0 when either view is null, and the OK handler then refuses 0 as
     * not in the future.
     */
    public static int computeRemindTime(CalendarPicker datePicker, EditText timeEdit) {

        int result = 0;

        if (
                (datePicker == null)
                ||
                (timeEdit == null)
        ) {
            return result;
        }

        long dateMillis = pickedDayMillis == 0 ? datePicker.getDateMillis() : pickedDayMillis;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateMillis);
        // Clearing hours down to milliseconds drops any time of day carried by the date, so only
        // the time typed in timeEdit is added.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long offSet = (calendar.getTimeInMillis() / 1000) + ReminderDialogHelper.parseDurationSeconds(timeEdit.getText().toString());

        result = (int) offSet;

        return result;
    }

    /**
     * Maps a time to a row of the half-hour list, for scrolling the popup. Minutes 31 to 59 pick
     * the odd, half-past row. Example: 10:45 gives 21 and 10:15 gives 20. An hour outside 0 to 23
     * or a minute outside 0 to 59 gives -1, which matches no row, so the popup stays at its top.
     */
    public static int toHalfHourSlot(int hour, int minute) {

        if ((hour < 0) || (hour >= 24) || (minute < 0) || (minute >= 60)) {
            return -1;
        }

        int slot = hour * 2;
        if (minute > 30) {
            slot++;
        }

        return slot;
    }

    /**
     * Variant in which any nonzero minute moves to the odd row: 10:00 gives 20, while 10:01 and
     * 10:45 both give 21. Out-of-range input gives -1.
     */
    public static int toHalfHourSlotRounded(int hour, int minute) {

        if ((hour < 0) || (hour >= 24) || (minute < 0) || (minute >= 60)) {
            return -1;
        }

        int slot = hour * 2;
        if (minute > 0) {
            slot++;
        }

        return slot;
    }

    /**
     * Reads the preferred start hour from the preferences file, with 8 as the default. A stored
     * value below 0 or above 24 is replaced by 9. Used for day-based quick picks, for the periodic
     * time field, and as the fallback when a saved rule has no usable hours_start.
     */
    public static int getDefaultStartHour() {

        int result = PreferenceUtils.getInt(
                "App_Settings_Prefs_File",
                "reminder_start_hour",
                8,
                true
        );

        if (
                (result < 0)
                ||
                (result > 24)
        ) {
            result = 9;
        }

        return result;
    }

    /**
     * Same pattern for the minute: the default and the fallback are both 0, and 0 to 59 are
     * accepted.
     */
    public static int getDefaultStartMinute() {

        int result = PreferenceUtils.getInt(
                "App_Settings_Prefs_File",
                "reminder_start_minute",
                0,
                true
        );

        if (
                (result < 0)
                ||
                (result > 59)
        ) {
            result = 0;
        }

        return result;
    }

    /**
     * Converts H:MM text into seconds after midnight, counting an unreadable part as 0 and
     * applying no range check. Example: "02:30" gives 9,000 and "30:00" gives 108,000. Null or
     * empty text gives 0.
     */
    public static int parseDurationSeconds(String offset) {

        int result = 0;

        if (
                (offset == null)
                ||
                (offset.length() <= 0)
        ) {
            return result;
        }

        StringUtils.LineReader lineReader = new StringUtils.LineReader(offset);

        String hoursPart = lineReader.readUntil(":");

        String minutesPart = lineReader.readUntil(":");

        int hours = StringUtils.parseInt(hoursPart.trim(), 0);

        int minutes = StringUtils.parseInt(minutesPart.trim(), 0);

        result = (hours * 60 + minutes) * 60;

        return result;
    }

    /**
     * Puts a starting date and an HH:MM time into the one-time controls from epochSeconds. When
     * epochSeconds is 0 or negative it uses now plus five minutes instead. It clears
     * pickedDayMillis first, so computeRemindTime follows the picker's date until the user taps a
     * day. Example: at 18:57:40 with no saved reminder it shows today and "19:02".
     */
    public static void fillDefaultTime(CalendarPicker datePicker, EditText timeEdit, int epochSeconds) {

        if (
                (datePicker == null)
                ||
                (timeEdit == null)
        ) {
            return;
        }

        pickedDayMillis = 0;

        Calendar calendar = Calendar.getInstance();

        // Widened to long before multiplying, because 1000 times an int overflows once
        // epochSeconds passes about 2.1 million.
        long epochMillis = 1000L * (long)epochSeconds;

        if (epochMillis <= 0) {
            long fiveMinutesMillis = 5*60*1000;
            epochMillis = System.currentTimeMillis() + fiveMinutesMillis;
        }

        calendar.setTimeInMillis(epochMillis);

        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);

        int currentMinute = calendar.get(Calendar.MINUTE);

        // Zero padding gives the fixed HH:MM form. Example: hour 9 and minute 5 give "09:05".
        String hourString = String.format("%02d", currentHour);

        String minuteString = String.format("%02d", currentMinute);

        String startTimeString = hourString + ":" + minuteString;

        long startDate = calendar.getTimeInMillis();

        // The picker receives the full moment, including its time of day. computeRemindTime later
        // truncates whatever date it reads to midnight, so that time part has no effect on the
        // result.
        datePicker.setDateMillis(startDate);

        timeEdit.setText(startTimeString);
    }

    /**
     * Shortcut that uses the default caption, shows the caption image and shows the quick-pick
     * spinner. It forwards everything to showReminderDialog.
     */
    public static void showReminderDialogDefault(
            final BaseActivity activity,
            int remindSeconds,
            String remindPeriodRule,
            boolean hasPeriodicReminderFeature,
            final ReminderDialogHelper.ReminderCallback callback
    ) {

        ReminderDialogHelper.showReminderDialog(
                activity,
                remindSeconds,
                remindPeriodRule,
                callback,

                true,
                null,
                true,
                hasPeriodicReminderFeature
        );
    }

    /**
     * Builds views, so it runs on the UI thread. Order of work: permission gate, reset of static
     * state, inflation and styling, wiring of the one-time and periodic controls, defaults and
     * saved values, then show. remindSeconds above 0, or a rule that ReminderRules.hasRule
     * accepts, makes the delete button visible. A rule without one-time seconds opens on the
     * periodic tab.
     */
    public static void showReminderDialog(
            final BaseActivity activity,
            final int remindSeconds,
            final String remindPeriodRule,

            final ReminderDialogHelper.ReminderCallback callback,

            final boolean showDefaultRemindValues,
            String captionText,
            boolean showCaptionImage,
            boolean hasPeriodicReminderFeature
    ) {

        // Without exact-alarm permission no dialog is built and the callback is never called. On
        // API level 31 and up the user is sent to the system screen for this package. Below 31
        // hasExactAlarmPermission returns true, so this branch is not taken.
        if (!hasExactAlarmPermission(activity)) {

            Intent intent = null;

            if (Logger.isSdkAtLeast(33)) {
                intent = new Intent(
                        Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + activity.getPackageName())
                );
            } else if (Logger.isSdkAtLeast(31)) {
                intent = new Intent(
                        Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + activity.getPackageName())
                );
            }

            if (intent != null) {
                BaseActivity.startActivitySafely(activity, intent, "showDialogForReminderDateTimePick");
            }

            return;
        }

        // A second call while a dialog is open replaces it. The old popup and dialog are
        // dismissed, and the old dialog's dismiss listener then reports cancel to its own callback
        // if nothing was reported yet. Every static field returns to its initial value, because
        // the listeners created below read and write them.
        BaseActivity.dismissPopup(timePopup);
        timePopup = null;

        BaseActivity.dismissDialog(dialog);
        dialog = null;

        startDateMillis = 0;
        endDateMillis = 0;

        pendingIndex = 0;

        timePopup = null;

        skipFirstMonthlyWeekdaySelect = true;
        skipFirstMonthlyIndexSelect = true;

        skipFirstYearlyMonthSelect = true;
        skipFirstYearlyIndexSelect = true;
        skipFirstYearlyWeekdaySelect = true;
        skipFirstYearlyWeekdayMonthSelect = true;

        LayoutInflater li = BaseActivity.getInflater(activity);

        LinearLayout linearLayout = (LinearLayout) li.inflate(R.layout.mark_set_reminder_dialog_layout, null);

        // The new dialog is stored in the static field before any listener is attached. Each
        // closing listener below dismisses whatever that field holds when it fires.
        dialog = DialogFactory.create(activity, linearLayout);

        // A one-element array, so all of this dialog's anonymous listeners can set and read the
        // same flag. Every path that delivers a result sets it before calling back, and the
        // dismiss listener reports cancel only while it is still false.
        final boolean[] resultReported = { false };

        // Removes the platform title bar, so the caption row in the layout serves as the header.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout topPartLayout = (LinearLayout) linearLayout.findViewById(R.id.markSetReminderDialogTopPart);

        Drawable drawable = ResourceUtils.getDrawable(activity, R.mipmap.login_top);

        // The cast requires this mipmap to load as a nine-patch; any other drawable type throws
        // ClassCastException here. The same holds for the three backgrounds set below.
        BackgroundHelper.setBackground(topPartLayout, (NinePatchDrawable) drawable);

        // 15 dp, converted to pixels, becomes the padding under the caption. The 10 dp converted
        // below pads both sides of the middle part.
        int padding = ViewUtils.dpToPx((float) 15, activity);

        LinearLayout captionLayout = (LinearLayout) linearLayout.findViewById(R.id.markSetReminderDialogCaptionLayout);

        drawable = ResourceUtils.getDrawable(activity, R.mipmap.login_top_content);

        BackgroundHelper.setBackground(captionLayout, (NinePatchDrawable) drawable);

        captionLayout.setPadding(0, 0, 0, padding);

        int padding2 = ViewUtils.dpToPx((float) 10, activity);

        LinearLayout middlePartLayout = (LinearLayout) linearLayout.findViewById(R.id.markSetReminderDialogMiddlePart);

        drawable = ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content);

        BackgroundHelper.setBackground(middlePartLayout, (NinePatchDrawable) drawable);

        middlePartLayout.setPadding(padding2, 0, padding2, 0);

        LinearLayout bottomPartLayout = (LinearLayout) linearLayout.findViewById(R.id.markSetReminderDialogBottomPart);

        drawable = ResourceUtils.getDrawable(activity, R.mipmap.login_bottom);

        BackgroundHelper.setBackground(bottomPartLayout, (NinePatchDrawable) drawable);

        TextView captionTextView = (TextView) linearLayout.findViewById(R.id.markSetReminderDialogCaptionText);

        ViewUtils.applyFont(captionTextView, activity);

        if (StringUtils.isEmpty(captionText)) {
            captionText = "Напомнить";
        }

        captionTextView.setText(captionText);

        ImageView captionImageView = (ImageView) linearLayout.findViewById(R.id.markSetReminderDialogCaptionImageView);

        captionImageView.setVisibility(showCaptionImage ? View.VISIBLE : View.GONE);

        LinearLayout tabsLayout = (LinearLayout) linearLayout.findViewById(R.id.markSetReminderDialogTabsLayout);

        // Without the periodic feature the tab row is hidden and one-time is the only mode. The OK
        // handler also ignores the periodic part in that case.
        tabsLayout.setVisibility(hasPeriodicReminderFeature ? View.VISIBLE : View.GONE);

        TextView oneTimeCaptionText = (TextView) linearLayout.findViewById(R.id.markSetReminderDialogOneTimeCaptionText);

        // Tags carry the mode as a Boolean: false for one-time and true for periodic. The caption
        // texts and the tab layouts share one listener, which reads the tag of whichever view was
        // tapped.
        oneTimeCaptionText.setTag(false);

        ViewUtils.applyFont(oneTimeCaptionText, activity);

        ViewUtils.applyTextSize(oneTimeCaptionText);

        oneTimeCaptionText.setTextColor(Color.BLACK);

        TextView periodicCaptionText = (TextView) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicCaptionText);

        periodicCaptionText.setTag(true);

        ViewUtils.applyFont(periodicCaptionText, activity);

        ViewUtils.applyTextSize(periodicCaptionText);

        periodicCaptionText.setTextColor(Color.BLACK);

        final LinearLayout tabOneTime = (LinearLayout) linearLayout.findViewById(R.id.markSetReminderDialogTabOneTimeLayout);

        tabOneTime.setTag(false);

        final LinearLayout tabPeriodic = (LinearLayout) linearLayout.findViewById(R.id.markSetReminderDialogTabPeriodicLayout);

        tabPeriodic.setTag(true);

        final LinearLayout oneTimeLayout = (LinearLayout) linearLayout.findViewById(R.id.markSetReminderDialogOneTimeLayout);

        final LinearLayout periodicLayout = (LinearLayout) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicLayout);

        oneTimeLayout.setVisibility(View.VISIBLE);
        periodicLayout.setVisibility(View.GONE);

        // The OK handler decides the mode from which part is visible, so the visibility set here
        // is the only record of the chosen tab. The selected tab gets the chosen background and
        // shows its part, and the other tab turns inactive and hides its part. Views without a tag
        // are ignored.
        OnClickListener tabClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v == null) return;

                Object tag = v.getTag();

                if (tag == null) return;

                boolean periodicSelected = tag.equals(true);

                tabOneTime.setBackgroundResource(periodicSelected ? R.drawable.reminder_tab_inactive_bg : R.drawable.reminder_tab_chosen_bg);
                tabPeriodic.setBackgroundResource(periodicSelected ? R.drawable.reminder_tab_chosen_bg : R.drawable.reminder_tab_inactive_bg);
                oneTimeLayout.setVisibility(periodicSelected ? View.GONE : View.VISIBLE);
                periodicLayout.setVisibility(periodicSelected ? View.VISIBLE : View.GONE);
            }
        };

        oneTimeCaptionText.setOnClickListener(tabClickListener);
        periodicCaptionText.setOnClickListener(tabClickListener);
        tabOneTime.setOnClickListener(tabClickListener);
        tabPeriodic.setOnClickListener(tabClickListener);

        TextView timeCaptionText = (TextView) linearLayout.findViewById(R.id.markSetReminderDialogTimeEditCaption);

        ViewUtils.applyFont(timeCaptionText, activity);

        ViewUtils.applyTextSize(timeCaptionText);

        timeCaptionText.setTextColor(Color.BLACK);

        final LinearLayout timePopupLayout = (LinearLayout) linearLayout.findViewById(R.id.markSetReminderDialogTimePopupLayout);

        ImageView timePopupImg = (ImageView) linearLayout.findViewById(R.id.markSetReminderDialogTimePopupImg);

        final LinearLayout periodicTimePopupLayout = (LinearLayout) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicTimePopupLayout);

        ImageView periodicTimePopupImg = (ImageView) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicTimePopupImg);

        final EditText timeEdit = (EditText) linearLayout.findViewById(R.id.markSetReminderDialogTimeEdit);

        timeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);

        final EditText periodicTimeEdit = (EditText) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicTimeEdit);

        periodicTimeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);

        // Measures the periodic time field at its natural size, before layout, to get a width.
        // That width is enlarged by a quarter further down and reused for the small number fields
        // of the monthly and yearly rows.
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        periodicTimeEdit.measure(w, h);

        int minFieldWidth = periodicTimeEdit.getMeasuredWidth();

        // 48 labels, from 00:00 to 23:30 in half-hour steps. Row i corresponds to slot i of
        // timeFromHalfHourSlot and toHalfHourSlot.
        ArrayList<String> timeIntervalStrings = new ArrayList<String>();

        for (int i = 0; i < 24; i++) {
            int leadHours = i;
            int leadMinutes = 0;
            String currentString = String.format("%02d:%02d", leadHours, leadMinutes);
            timeIntervalStrings.add(currentString);
            leadHours = i;
            leadMinutes = 30;
            currentString = String.format("%02d:%02d", leadHours, leadMinutes);
            timeIntervalStrings.add(currentString);
        }

        // Opens the half-hour list under the one-time or the periodic time field, choosing by
        // whether the lowercased tag contains "periodic". The list scrolls to the row for the
        // field's current text, or to the row for the current time when that text does not parse.
        // Choosing a row writes its label into the field and dismisses the popup.
        final OnClickListener timePopupClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v == null) return;

                Object vTag = v.getTag();

                if ((vTag == null) || !(vTag instanceof String)) return;

                String tagStr = ((String) vTag).toLowerCase();

                boolean periodicMode = tagStr.contains("periodic");

                // A popup still open from an earlier tap is closed first, so repeated taps never
                // stack popups.
                BaseActivity.dismissPopup(timePopup);
                timePopup = null;

                // 2.5 dp in pixels. Each row gets this padding above and below and three times it
                // on the right.
                float height = 2.5F;
                int heightPixels = ViewUtils.dpToPx(height, activity);

                final ScrollView popupContainer = new ScrollView(activity);

                popupContainer.setScrollbarFadingEnabled(false);
                popupContainer.setOverScrollMode(View.OVER_SCROLL_NEVER);

                // The popup's height starts from the vertical padding of the edit-box background,
                // so the five rows added to it below are not hidden by that padding.
                popupContainer.setBackgroundResource(android.R.drawable.editbox_background_normal);
                Drawable bgDrawable = popupContainer.getBackground();
                int bgH = 0;
                if (bgDrawable != null) {
                    Rect pad = new Rect();
                    if (bgDrawable.getPadding(pad)) {
                        bgH = (pad.top + pad.bottom);
                    }
                }

                LayoutParams popupContainerParams = new LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT
                );

                popupContainer.setLayoutParams(popupContainerParams);

                LinearLayout popupLayout = new LinearLayout(activity);

                popupLayout.setOrientation(LinearLayout.VERTICAL);

                LayoutParams popupLayoutParams = new LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT
                );

                popupLayout.setLayoutParams(popupLayoutParams);

                String currentTimeIntervalString = null;

                if (periodicMode) {
                    if (periodicTimeEdit != null) {
                        try {
                            currentTimeIntervalString = periodicTimeEdit.getText().toString();
                        } catch (Exception e) {
                        }
                    }
                } else {
                    if (timeEdit != null) {
                        try {
                            currentTimeIntervalString = timeEdit.getText().toString();
                        } catch (Exception e) {
                        }
                    }
                }

                // parseTimePoint gives (-1, -1) for anything unusable, such as an empty field, and
                // the current time is used instead. Example: "07:45" maps to row 15, which reads
                // "07:30".
                Point timePoint = ReminderDialogHelper.parseTimePoint(currentTimeIntervalString);

                if ((timePoint.x < 0) || (timePoint.y < 0)) {
                    Calendar now = Calendar.getInstance();
                    timePoint.x = now.get(Calendar.HOUR_OF_DAY);
                    timePoint.y = now.get(Calendar.MINUTE);
                }

                int selectedIndex = ReminderDialogHelper.toHalfHourSlot(timePoint.x, timePoint.y);

                // Two separate row listeners, so a chosen row is written into the field that
                // opened the popup. Both read the label from the tapped view's tag, which is set
                // on the row layout and on its text.
                final OnClickListener oneTimeClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (v == null) return;
                        String timeIntervalString = (String) v.getTag();
                        if (timeIntervalString == null) return;
                        if (timeEdit != null) {
                            timeEdit.setText(timeIntervalString);
                            BaseActivity.dismissPopup(timePopup);
                            timePopup = null;
                        }
                    }
                };

                final OnClickListener periodicTimeClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (v == null) return;
                        String timeIntervalString = (String) v.getTag();
                        if (timeIntervalString == null) return;
                        if (periodicTimeEdit != null) {
                            periodicTimeEdit.setText(timeIntervalString);
                            BaseActivity.dismissPopup(timePopup);
                            timePopup = null;
                        }
                    }
                };

                int scrollY = 0;
                int offsetY = 0;

                // Each row is measured right after it is built, before layout. Its height then
                // goes into the popup height (first five rows only) and into the scroll offset of
                // the selected row.
                for (int i = 0; i < timeIntervalStrings.size(); i++) {

                    LinearLayout popupLineLayout = new LinearLayout(activity);

                    popupLineLayout.setOrientation(LinearLayout.HORIZONTAL);

                    LayoutParams popupLineLayoutParams = new LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT
                    );

                    popupLineLayout.setLayoutParams(popupLineLayoutParams);

                    popupLineLayout.setPadding(0, heightPixels, 3*heightPixels, heightPixels);

                    TextView timeIntervalTextView = new TextView(activity);

                    ViewUtils.applyFont(timeIntervalTextView, activity);

                    timeIntervalTextView.setTextColor(Color.parseColor("#000000"));

                    timeIntervalTextView.setText(timeIntervalStrings.get(i));

                    popupLineLayout.addView(timeIntervalTextView);

                    popupLineLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                    int lineHeight = popupLineLayout.getMeasuredHeight();

                    // Высота окна — первые пять строк
                    if (i < 5) {
                        bgH += lineHeight;
                    }

                    popupLineLayout.setTag(timeIntervalStrings.get(i));

                    timeIntervalTextView.setTag(timeIntervalStrings.get(i));

                    popupLineLayout.setOnClickListener(periodicMode ? periodicTimeClickListener : oneTimeClickListener);
                    timeIntervalTextView.setOnClickListener(periodicMode ? periodicTimeClickListener : oneTimeClickListener);

                    popupLayout.addView(popupLineLayout);

                    // offsetY holds the top of row i at this point, because the row's own height
                    // is added only afterwards. Example: with rows 40 px high, selectedIndex 15
                    // scrolls to 600.
                    if (i == selectedIndex) {
                        scrollY = offsetY;
                    }

                    offsetY += lineHeight;
                }

                popupContainer.addView(popupLayout);

                timePopup = new PopupWindow(activity);

                timePopup.setContentView(popupContainer);

                timePopup.setBackgroundDrawable(ResourceUtils.getDrawable(activity, R.color.colorTransparent));

                timePopup.setWidth(LayoutParams.WRAP_CONTENT);
                // The height in pixels is the background padding plus five rows, and the width
                // wraps the widest row.
                timePopup.setHeight(bgH);

                timePopup.setTouchable(true);

                // Touches outside the popup dismiss it.
                timePopup.setOutsideTouchable(true);

                timePopup.showAsDropDown((periodicMode ? periodicTimeEdit : timeEdit), 0, 0);

                // Posted so it runs after the popup's views are laid out. ScrollView limits
                // scrollTo to its child's laid-out height, which is still zero at this point.
                final int scrollTarget = scrollY;

                popupContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        if (popupContainer != null) {
                            popupContainer.scrollTo(0, scrollTarget);
                        }
                    }
                });
            }
        };

        timePopupLayout.setOnClickListener(timePopupClickListener);
        // The image and the surrounding layout open the same list. Their lowercase tags "onetime"
        // and "periodic" select the target field inside the listener.
        timePopupLayout.setTag("onetime");
        timePopupImg.setOnClickListener(timePopupClickListener);
        timePopupImg.setTag("onetime");

        periodicTimePopupLayout.setOnClickListener(timePopupClickListener);
        periodicTimePopupLayout.setTag("periodic");
        periodicTimePopupImg.setOnClickListener(timePopupClickListener);
        periodicTimePopupImg.setTag("periodic");

        // Position 0 holds a prompt, so the spinner's own initial selection of 0 does nothing. A
        // real choice at position p uses relativeOffsets[p - 1].
        ArrayList<String> remindValues = new ArrayList<String>();

        remindValues.add("Напомнить через...");

        remindValues.addAll(relativeLabelList);

        StringListAdapter spinnerAdapter = new StringListAdapter(activity, remindValues);

        // Positions 0 to 3 are daily, weekly, monthly and yearly. The same number is passed to
        // ReminderRules.buildRule as the period type and compared with a saved rule's type when
        // restoring.
        ArrayList<String> periodicValues = new ArrayList<String>();

        periodicValues.add("напоминать ежедневно");
        periodicValues.add("напоминать еженедельно");
        periodicValues.add("напоминать ежемесячно");
        periodicValues.add("напоминать ежегодно");

        StringListAdapter periodicSpinnerAdapter = new StringListAdapter(activity, periodicValues);

        final LinearLayout dailyLayout = (LinearLayout) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicDailyLayout);

        final LinearLayout weeklyLayout = (LinearLayout) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyLayout);

        final LinearLayout monthlyLayout = (LinearLayout) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyLayout);

        final LinearLayout yearlyLayout = (LinearLayout) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyLayout);

        final Spinner periodicSpinner = (Spinner) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicSpinner);
        periodicSpinner.setAdapter(periodicSpinnerAdapter);
        periodicSpinner.setSelection(0);

        // Only changes which of the four sub-layouts is visible and never resets their contents,
        // so values typed for one period remain when the user switches back. This spinner has no
        // skip flag, so its initial callback simply shows the daily layout again.
        periodicSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                boolean indexOK = (position >= 0);

                if (indexOK) {

                    boolean daily   = (position == 0);
                    boolean weekly  = (position == 1);
                    boolean monthly = (position == 2);
                    boolean yearly  = (position == 3);

                    if (dailyLayout != null) {
                        dailyLayout.setVisibility(daily ? View.VISIBLE : View.GONE);
                    }

                    if (weeklyLayout != null) {
                        weeklyLayout.setVisibility(weekly ? View.VISIBLE : View.GONE);
                    }

                    if (monthlyLayout != null) {
                        monthlyLayout.setVisibility(monthly ? View.VISIBLE : View.GONE);
                    }

                    if (yearlyLayout != null) {
                        yearlyLayout.setVisibility(yearly ? View.VISIBLE : View.GONE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Nothing
            }
        });

        // Initial visibility that matches position 0 before any selection callback arrives.
        dailyLayout.setVisibility(View.VISIBLE);
        weeklyLayout.setVisibility(View.GONE);
        monthlyLayout.setVisibility(View.GONE);
        yearlyLayout.setVisibility(View.GONE);

        TextView periodicTimeCaptionText = (TextView) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicTimeEditCaption);
        ViewUtils.applyFont(periodicTimeCaptionText, activity);
        ViewUtils.applyTextSize(periodicTimeCaptionText);
        periodicTimeCaptionText.setTextColor(Color.BLACK);

        TextView periodicDatesCaptionText = (TextView) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicDatesCaption);
        ViewUtils.applyFont(periodicDatesCaptionText, activity);
        ViewUtils.applyTextSize(periodicDatesCaptionText);
        periodicDatesCaptionText.setTextColor(Color.BLACK);

        TextView periodicDatesStartCaptionText = (TextView) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicDatesStartCaption);
        ViewUtils.applyFont(periodicDatesStartCaptionText, activity);
        ViewUtils.applyTextSize(periodicDatesStartCaptionText);
        periodicDatesStartCaptionText.setTextColor(Color.BLACK);

        CheckBox periodicDatesEndCB = (CheckBox) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicDatesEndCB);
        ViewUtils.applyFont(periodicDatesEndCB, activity);
        ViewUtils.applyTextSize(periodicDatesEndCB);
        periodicDatesEndCB.setTextColor(Color.BLACK);

        LinearLayout periodicTimeEditLayout = (LinearLayout) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicTimeEditLayout);
        periodicTimeEditLayout.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);

        ViewUtils.applyFont(periodicTimeEdit, activity);
        ViewUtils.applyTextSize(periodicTimeEdit);
        periodicTimeEdit.setTextColor(Color.BLACK);

        final CheckBox periodicDatesEndCheckBox = (CheckBox) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicDatesEndCB);
        ViewUtils.applyFont(periodicDatesEndCheckBox, activity);
        ViewUtils.applyTextSize(periodicDatesEndCheckBox);
        periodicDatesEndCheckBox.setTextColor(Color.BLACK);

        LinearLayout periodicDatesStartValueLayout = (LinearLayout) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicDatesStartValueLayout);
        periodicDatesStartValueLayout.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);

        LinearLayout periodicDatesEndValueLayout = (LinearLayout) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicDatesEndValueLayout);
        periodicDatesEndValueLayout.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);

        final TextView periodicDatesStartValueTextView = (TextView) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicDatesStartValue);
        ViewUtils.applyFont(periodicDatesStartValueTextView, activity);
        ViewUtils.applyTextSize(periodicDatesStartValueTextView);
        periodicDatesStartValueTextView.setTextColor(Color.BLACK);

        final TextView periodicDatesEndValueTextView = (TextView) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicDatesEndValue);
        ViewUtils.applyFont(periodicDatesEndValueTextView, activity);
        ViewUtils.applyTextSize(periodicDatesEndValueTextView);

        // Text colors for the end-date value: black while enabled and #c4c4c4 while disabled. The
        // value therefore greys out while the end check box is unchecked.
        int[] textStateEnabled = new int[] {android.R.attr.state_enabled};

        int colorTextEnabled = Color.BLACK;

        int[] textStateDisabled = new int[] {-android.R.attr.state_enabled};

        int colorTextDisabled = Color.parseColor("#c4c4c4");

        int[] textStateChecked = new int[] {-android.R.attr.state_checked};

        int[] textStateSelected = new int[] {android.R.attr.state_pressed};

        int colorTextDummySelectedChecked = Color.BLACK;

        int[][] cbItemsStates = new int[][] {
                textStateEnabled,
                textStateDisabled,
                textStateChecked,
                textStateSelected
        };

        int[] textStateColors = new int[] {
                colorTextEnabled,
                colorTextDisabled,
                colorTextDummySelectedChecked,
                colorTextDummySelectedChecked
        };

        ColorStateList dateTextColorStateList = new ColorStateList(cbItemsStates, textStateColors);

        periodicDatesEndValueTextView.setTextColor(dateTextColorStateList);

        final ImageView periodicDatesStartImg = (ImageView) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicDatesStartImg);
        final ImageView periodicDatesEndImg = (ImageView) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicDatesEndImg);

        // Opens a DatePickerDialog for the start or the end date, choosing by whether the tag
        // contains "datestart". The picker opens on the stored date, or on today when that date is
        // 0. The chosen day is stored as local midnight and shown as a weekday plus dd.MM.yyyy,
        // and the OK handler later adds the time of day to it.
        OnClickListener datesClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (v == null) return;

                Object vTag = v.getTag();

                if ((vTag == null) || !(vTag instanceof String)) return;

                String tagStr = ((String) vTag).toLowerCase();

                boolean dateStart = tagStr.contains("datestart");

                final TextView textView = dateStart ? periodicDatesStartValueTextView : periodicDatesEndValueTextView;

                long dateMillis = dateStart ? startDateMillis : endDateMillis;

                if (dateMillis == 0) {
                    dateMillis = System.currentTimeMillis();
                }

                Calendar calendar = Calendar.getInstance();

                calendar.setTimeInMillis(dateMillis);

                DatePickerDialog datePickerDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {

                        // DatePicker months are 0-based like Calendar.MONTH, so they are set
                        // directly. The time is cleared to midnight so that the OK handler can add
                        // the chosen time of day.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, day);
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        long dateLong = calendar.getTimeInMillis();

                        if (dateStart) {
                            startDateMillis = dateLong;
                        } else {
                            endDateMillis = dateLong;
                        }

                        if (textView != null) {

                            // SimpleDateFormat built from a pattern alone uses the default locale
                            // for the weekday name.
                            SimpleDateFormat formatter = new SimpleDateFormat("EEE dd.MM.yyyy");

                            String dateText = formatter.format(dateLong);

                            textView.setText(dateText);
                        }
                    }

                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

                datePickerDialog.show();
            }
        };

        // The image, the value text and its frame carry the same tag, so a tap anywhere on the row
        // opens the same picker.
        periodicDatesStartImg.setTag("datestart");
        periodicDatesStartImg.setOnClickListener(datesClickListener);
        periodicDatesStartValueTextView.setTag("datestart");
        periodicDatesStartValueTextView.setOnClickListener(datesClickListener);
        periodicDatesStartValueLayout.setTag("datestart");
        periodicDatesStartValueLayout.setOnClickListener(datesClickListener);

        periodicDatesEndImg.setTag("dateend");
        periodicDatesEndImg.setOnClickListener(datesClickListener);
        periodicDatesEndValueTextView.setTag("dateend");
        periodicDatesEndValueTextView.setOnClickListener(datesClickListener);
        periodicDatesEndValueLayout.setTag("dateend");
        periodicDatesEndValueLayout.setOnClickListener(datesClickListener);

        // No end date by default: the box starts unchecked, and the end text and image start
        // disabled.
        periodicDatesEndCheckBox.setChecked(false);
        periodicDatesEndImg.setEnabled(false);
        periodicDatesEndValueTextView.setEnabled(false);

        // Copies the box's checked state into the enabled state of the end text and image whenever
        // the box is clicked.
        periodicDatesEndCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                periodicDatesEndValueTextView.setEnabled(periodicDatesEndCheckBox.isChecked());
                periodicDatesEndImg.setEnabled(periodicDatesEndCheckBox.isChecked());
            }
        });

        // Today at local midnight. dateLong becomes the default periodic start date. The same
        // calendar supplies today's weekday, day of month, month and weekday-in-month for the
        // defaults further down.
        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long dateLong = calendar.getTimeInMillis();

        final RadioButton dailyEveryNumberDayRadioButton = (RadioButton) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryNumberDayRBtn);
        ViewUtils.applyFont(dailyEveryNumberDayRadioButton, activity);
        ViewUtils.applyTextSize(dailyEveryNumberDayRadioButton);
        dailyEveryNumberDayRadioButton.setTextColor(Color.BLACK);

        final EditText dailyEveryNumberEdit = (EditText) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryNumberEdit);
        ViewUtils.applyFont(dailyEveryNumberEdit, activity);
        ViewUtils.applyTextSize(dailyEveryNumberEdit);
        dailyEveryNumberEdit.setTextColor(Color.BLACK);
        dailyEveryNumberEdit.setSingleLine(true);
        // Each number field starts at 1, which passes the OK handler's positive-number checks.
        dailyEveryNumberEdit.setText("1");

        // Tapping or focusing the number field selects its radio button through performClick, and
        // the daily listener below then unchecks the other button.
        dailyEveryNumberEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dailyEveryNumberDayRadioButton.performClick();
            }
        });

        // Focus that arrives by touch or by keyboard navigation selects the number variant; losing
        // focus does nothing.
        dailyEveryNumberEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (v == null) return;

                if (
                    v.equals(dailyEveryNumberEdit) && hasFocus
                ) {
                    dailyEveryNumberDayRadioButton.performClick();
                }
            }
        });

        LinearLayout dailyEveryNumberEditLayout = (LinearLayout) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryNumberEditLayout);
        dailyEveryNumberEditLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);

        TextView dailyEveryNumberCaptionText = (TextView) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryNumberCaption);
        ViewUtils.applyFont(dailyEveryNumberCaptionText, activity);
        ViewUtils.applyTextSize(dailyEveryNumberCaptionText);
        dailyEveryNumberCaptionText.setTextColor(Color.BLACK);

        w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        // Natural widths of the number radio button and its caption. The edit frame between them
        // gets whatever is left of the working-day button's width on the next line.
        dailyEveryNumberDayRadioButton.measure(w, h);

        int dailyEveryNumberDayRadioButtonWidth = dailyEveryNumberDayRadioButton.getMeasuredWidth();

        w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        dailyEveryNumberCaptionText.measure(w, h);

        int fixedWidth = dailyEveryNumberDayRadioButtonWidth + dailyEveryNumberCaptionText.getMeasuredWidth();

        final RadioButton dailyEveryWorkingDayRadioButton = (RadioButton) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryWorkingDayRBtn);
        ViewUtils.applyFont(dailyEveryWorkingDayRadioButton, activity);
        ViewUtils.applyTextSize(dailyEveryWorkingDayRadioButton);
        dailyEveryWorkingDayRadioButton.setTextColor(Color.BLACK);

        w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        dailyEveryWorkingDayRadioButton.measure(w, h);

        int dailyEveryWorkingDayRadioButtonWidth = dailyEveryWorkingDayRadioButton.getMeasuredWidth();

        // Поле ввода занимает оставшуюся до ширины второй строки часть
        int expandableWidth = dailyEveryWorkingDayRadioButtonWidth - fixedWidth;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        // Example: a working-day button of 300 px, a number button of 120 px and a caption of 100
        // px leave 80 px for the number field's frame.
        layoutParams.width = expandableWidth;

        dailyEveryNumberEditLayout.setLayoutParams(layoutParams);

        dailyEveryNumberDayRadioButton.setChecked(true);
        dailyEveryWorkingDayRadioButton.setChecked(false);

        // This listener checks and unchecks the two daily radio buttons by hand: the tapped one is
        // set and the other is cleared. The working-day button is recognised by identity and
        // anything else counts as the number button, which is where the edit field's performClick
        // lands.
        OnClickListener dailyRadioButtonsClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v == null) return;

                RadioButton clickedRadioButton = null;
                RadioButton otherRadioButton = null;

                if (v.equals(dailyEveryWorkingDayRadioButton)) {
                    clickedRadioButton = dailyEveryWorkingDayRadioButton;
                    otherRadioButton = dailyEveryNumberDayRadioButton;
                } else {
                    clickedRadioButton = dailyEveryNumberDayRadioButton;
                    otherRadioButton = dailyEveryWorkingDayRadioButton;
                }

                clickedRadioButton.setChecked(true);
                otherRadioButton.setChecked(false);

            }
        };

        dailyEveryNumberDayRadioButton.setOnClickListener(dailyRadioButtonsClickListener);
        dailyEveryWorkingDayRadioButton.setOnClickListener(dailyRadioButtonsClickListener);

        TextView weeklyEveryNumberCaptionTextViewStart = (TextView) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberCaptionStart);
        ViewUtils.applyFont(weeklyEveryNumberCaptionTextViewStart, activity);
        ViewUtils.applyTextSize(weeklyEveryNumberCaptionTextViewStart);
        weeklyEveryNumberCaptionTextViewStart.setTextColor(Color.BLACK);

        w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        weeklyEveryNumberCaptionTextViewStart.measure(w, h);

        final LinearLayout weeklyEveryNumberLayout = (LinearLayout) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberEditLayout);
        weeklyEveryNumberLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);

        final EditText weeklyEveryNumberEdit = (EditText) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberEdit);
        ViewUtils.applyFont(weeklyEveryNumberEdit, activity);
        ViewUtils.applyTextSize(weeklyEveryNumberEdit);
        weeklyEveryNumberEdit.setTextColor(Color.BLACK);
        weeklyEveryNumberEdit.setText("1");

        TextView weeklyEveryNumberCaptionTextViewEnd = (TextView) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberCaptionEnd);
        ViewUtils.applyFont(weeklyEveryNumberCaptionTextViewEnd, activity);
        ViewUtils.applyTextSize(weeklyEveryNumberCaptionTextViewEnd);
        weeklyEveryNumberCaptionTextViewEnd.setTextColor(Color.BLACK);

        w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        weeklyEveryNumberCaptionTextViewEnd.measure(w, h);

        w = LayoutParams.MATCH_PARENT;

        h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        periodicSpinner.measure(w, h);

        // Weekly defaults: only the check box for today's weekday starts checked, so an untouched
        // weekly rule fires on today's weekday.
        int calendarDay = calendar.get(Calendar.DAY_OF_WEEK);

        boolean mondayChecked 	  = (calendarDay == Calendar.MONDAY);
        boolean tuesdayChecked 	  = (calendarDay == Calendar.TUESDAY);
        boolean wednesdayChecked  = (calendarDay == Calendar.WEDNESDAY);
        boolean thursdayChecked   = (calendarDay == Calendar.THURSDAY);
        boolean fridayChecked 	  = (calendarDay == Calendar.FRIDAY);
        boolean saturdayChecked   = (calendarDay == Calendar.SATURDAY);
        boolean sundayChecked 	  = (calendarDay == Calendar.SUNDAY);

        CheckBox mondayCheckBox = (CheckBox) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyMondayCB);
        ViewUtils.applyFont(mondayCheckBox, activity);
        ViewUtils.applyTextSize(mondayCheckBox);
        mondayCheckBox.setTextColor(Color.BLACK);
        mondayCheckBox.setChecked(mondayChecked);

        CheckBox tuesdayCheckBox = (CheckBox) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyTuesdayCB);
        ViewUtils.applyFont(tuesdayCheckBox, activity);
        ViewUtils.applyTextSize(tuesdayCheckBox);
        tuesdayCheckBox.setTextColor(Color.BLACK);
        tuesdayCheckBox.setChecked(tuesdayChecked);

        CheckBox wednesdayCheckBox = (CheckBox) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyWednesdayCB);
        ViewUtils.applyFont(wednesdayCheckBox, activity);
        ViewUtils.applyTextSize(wednesdayCheckBox);
        wednesdayCheckBox.setTextColor(Color.BLACK);
        wednesdayCheckBox.setChecked(wednesdayChecked);

        CheckBox thursdayCheckBox = (CheckBox) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyThursdayCB);
        ViewUtils.applyFont(thursdayCheckBox, activity);
        ViewUtils.applyTextSize(thursdayCheckBox);
        thursdayCheckBox.setTextColor(Color.BLACK);
        thursdayCheckBox.setChecked(thursdayChecked);

        CheckBox fridayCheckBox = (CheckBox) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyFridayCB);
        ViewUtils.applyFont(fridayCheckBox, activity);
        ViewUtils.applyTextSize(fridayCheckBox);
        fridayCheckBox.setTextColor(Color.BLACK);
        fridayCheckBox.setChecked(fridayChecked);

        CheckBox saturdayCheckBox = (CheckBox) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicWeeklySaturdayCB);
        ViewUtils.applyFont(saturdayCheckBox, activity);
        ViewUtils.applyTextSize(saturdayCheckBox);
        saturdayCheckBox.setTextColor(Color.BLACK);
        saturdayCheckBox.setChecked(saturdayChecked);

        CheckBox sundayCheckBox = (CheckBox) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicWeeklySundayCB);
        ViewUtils.applyFont(sundayCheckBox, activity);
        ViewUtils.applyTextSize(sundayCheckBox);
        sundayCheckBox.setTextColor(Color.BLACK);
        sundayCheckBox.setChecked(sundayChecked);

        final RadioButton monthlyEveryDayNumberDayRadioButton = (RadioButton) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberDayRBtn);
        ViewUtils.applyFont(monthlyEveryDayNumberDayRadioButton, activity);
        ViewUtils.applyTextSize(monthlyEveryDayNumberDayRadioButton);
        monthlyEveryDayNumberDayRadioButton.setTextColor(Color.BLACK);

        final RadioButton monthlyEveryWeekdayNumberDayRadioButton = (RadioButton) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberDayRBtn);
        ViewUtils.applyFont(monthlyEveryWeekdayNumberDayRadioButton, activity);
        ViewUtils.applyTextSize(monthlyEveryWeekdayNumberDayRadioButton);
        monthlyEveryWeekdayNumberDayRadioButton.setTextColor(Color.BLACK);

        // Keeps the monthly pair exclusive: the day-number button is checked if it was tapped, and
        // the weekday button otherwise. The monthly edits and spinners reach this listener through
        // performClick.
        OnClickListener monthlyRadioButtonsClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v == null) return;

                boolean atDate = v.equals(monthlyEveryDayNumberDayRadioButton);
                monthlyEveryDayNumberDayRadioButton.setChecked(atDate);
                monthlyEveryWeekdayNumberDayRadioButton.setChecked(!atDate);
            }
        };

        monthlyEveryDayNumberDayRadioButton.setOnClickListener(monthlyRadioButtonsClickListener);
        monthlyEveryWeekdayNumberDayRadioButton.setOnClickListener(monthlyRadioButtonsClickListener);

        TextView monthlyEveryDayNumberCaptionTextView = (TextView) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberStartCaption);
        ViewUtils.applyFont(monthlyEveryDayNumberCaptionTextView, activity);
        ViewUtils.applyTextSize(monthlyEveryDayNumberCaptionTextView);
        monthlyEveryDayNumberCaptionTextView.setTextColor(Color.BLACK);

        TextView monthlyEveryDayNumberCaptionTextViewMiddle = (TextView) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberMiddleCaption);
        ViewUtils.applyFont(monthlyEveryDayNumberCaptionTextViewMiddle, activity);
        ViewUtils.applyTextSize(monthlyEveryDayNumberCaptionTextViewMiddle);
        monthlyEveryDayNumberCaptionTextViewMiddle.setTextColor(Color.BLACK);

        TextView monthlyEveryDayNumberCaptionTextViewEnd = (TextView) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberEndCaption);
        ViewUtils.applyFont(monthlyEveryDayNumberCaptionTextViewEnd, activity);
        ViewUtils.applyTextSize(monthlyEveryDayNumberCaptionTextViewEnd);
        monthlyEveryDayNumberCaptionTextViewEnd.setTextColor(Color.BLACK);

        // Enlarges the measured width by a quarter using integer arithmetic: 80 px becomes 100 px.
        // This width is used for the monthly and yearly number frames.
        minFieldWidth *= 5;
        minFieldWidth /= 4;

        LayoutParams monthlyEveryDayNumberFrameLayoutParams = new LinearLayout.LayoutParams(
                minFieldWidth,
                LayoutParams.WRAP_CONTENT
        );

        LinearLayout monthlyEveryDayNumberEditLayout = (LinearLayout) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberEditLayout);
        monthlyEveryDayNumberEditLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);

        monthlyEveryDayNumberEditLayout.setLayoutParams(monthlyEveryDayNumberFrameLayoutParams);

        final EditText monthlyEveryDayNumberEdit = (EditText) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberEdit);
        ViewUtils.applyFont(monthlyEveryDayNumberEdit, activity);
        ViewUtils.applyTextSize(monthlyEveryDayNumberEdit);
        monthlyEveryDayNumberEdit.setTextColor(Color.BLACK);
        monthlyEveryDayNumberEdit.setText("1");

        monthlyEveryDayNumberEdit.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View view) {
                monthlyEveryDayNumberDayRadioButton.performClick();
            }
        });

        monthlyEveryDayNumberEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if (view == null) return;

                if (
                    view.equals(monthlyEveryDayNumberEdit) && hasFocus
                ) {
                    monthlyEveryDayNumberDayRadioButton.performClick();
                }
            }
        });

        LinearLayout monthlyEveryMonthNumberEditLayout = (LinearLayout) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryMonthNumberEditLayout);
        monthlyEveryMonthNumberEditLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);

        monthlyEveryMonthNumberEditLayout.setLayoutParams(new LinearLayout.LayoutParams(minFieldWidth, LayoutParams.WRAP_CONTENT));

        final EditText monthlyEveryMonthNumberEdit = (EditText) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryMonthNumberEdit);
        ViewUtils.applyFont(monthlyEveryMonthNumberEdit, activity);
        ViewUtils.applyTextSize(monthlyEveryMonthNumberEdit);
        monthlyEveryMonthNumberEdit.setTextColor(Color.BLACK);
        monthlyEveryMonthNumberEdit.setText("1");

        // The month-interval field belongs to the day-number variant, so tapping or focusing it
        // selects that radio button.
        monthlyEveryMonthNumberEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                monthlyEveryDayNumberDayRadioButton.performClick();
            }
        });

        monthlyEveryMonthNumberEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if (view == null) return;

                if (
                    view.equals(monthlyEveryMonthNumberEdit) && hasFocus
                ) {
                    monthlyEveryDayNumberDayRadioButton.performClick();
                }
            }
        });

        TextView monthlyEveryWeekdayNumberCaptionTextViewStart = (TextView) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberStartCaption);
        ViewUtils.applyFont(monthlyEveryWeekdayNumberCaptionTextViewStart, activity);
        ViewUtils.applyTextSize(monthlyEveryWeekdayNumberCaptionTextViewStart);
        monthlyEveryWeekdayNumberCaptionTextViewStart.setTextColor(Color.BLACK);

        TextView monthlyEveryWeekdayNumberCaptionTextViewEnd = (TextView) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberEndCaption);
        ViewUtils.applyFont(monthlyEveryWeekdayNumberCaptionTextViewEnd, activity);
        ViewUtils.applyTextSize(monthlyEveryWeekdayNumberCaptionTextViewEnd);
        monthlyEveryWeekdayNumberCaptionTextViewEnd.setTextColor(Color.BLACK);

        LayoutParams monthlyEveryWeekdayNumberFrameLayoutParams = new LinearLayout.LayoutParams(
                minFieldWidth,
                LayoutParams.WRAP_CONTENT
        );

        LinearLayout monthlyEveryWeekdayNumberEditLayout = (LinearLayout) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayMonthNumberEditLayout);
        monthlyEveryWeekdayNumberEditLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);

        monthlyEveryWeekdayNumberEditLayout.setLayoutParams(monthlyEveryWeekdayNumberFrameLayoutParams);

        FlowLayout flowLayout = (FlowLayout) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberFlowLayout);
        int verticalSpacing = ViewUtils.dpToPx(10, activity);
        flowLayout.setVerticalOffset(verticalSpacing);

        final EditText monthlyEveryWeekdayMonthNumberEdit = (EditText) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayMonthNumberEdit);
        ViewUtils.applyFont(monthlyEveryWeekdayMonthNumberEdit, activity);
        ViewUtils.applyTextSize(monthlyEveryWeekdayMonthNumberEdit);
        monthlyEveryWeekdayMonthNumberEdit.setTextColor(Color.BLACK);
        monthlyEveryWeekdayMonthNumberEdit.setText("1");

        monthlyEveryWeekdayMonthNumberEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                monthlyEveryWeekdayNumberDayRadioButton.performClick();
            }
        });

        monthlyEveryWeekdayMonthNumberEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if (view == null) return;

                if (
                    view.equals(monthlyEveryWeekdayMonthNumberEdit) && hasFocus
                ) {
                    monthlyEveryWeekdayNumberDayRadioButton.performClick();
                }
            }
        });

        ArrayList<String> periodicMonthlyEveryWeekdayDayStrings = new ArrayList<String>();

        for (int i = 0; i < monthDayOptions.length; i++) {
            periodicMonthlyEveryWeekdayDayStrings.add(monthDayOptions[i]);
        }

        // This adapter is also given to the yearly index spinner later, so both spinners show the
        // same five entries.
        StringListAdapter monthlyEveryWeekdayDaySpinnerAdapter = new StringListAdapter(activity, periodicMonthlyEveryWeekdayDayStrings);

        final Spinner monthlyEveryWeekdayIndexSpinner = (Spinner) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayDaySpinner);
        monthlyEveryWeekdayIndexSpinner.setAdapter(monthlyEveryWeekdayDaySpinnerAdapter);
        monthlyEveryWeekdayIndexSpinner.setSelection(0);

        // After the skipped first callback, any choice in this spinner switches the monthly rule
        // to the weekday variant.
        monthlyEveryWeekdayIndexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (skipFirstMonthlyIndexSelect) {
                    skipFirstMonthlyIndexSelect = false;
                    return;
                }

                monthlyEveryWeekdayNumberDayRadioButton.performClick();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Nothing
            }
        });

        ArrayList<String> periodicMonthlyEveryWeekdayDayNameStrings = new ArrayList<String>();

        for (int i = 0; i < weekdayNames.length; i++) {
            periodicMonthlyEveryWeekdayDayNameStrings.add(weekdayNames[i]);
        }

        StringListAdapter monthlyEveryWeekdayDayNameSpinnerAdapter = new StringListAdapter(activity, periodicMonthlyEveryWeekdayDayNameStrings);

        final Spinner monthlyEveryWeekdayWeekdaySpinner = (Spinner) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayDayNameSpinner);
        monthlyEveryWeekdayWeekdaySpinner.setAdapter(monthlyEveryWeekdayDayNameSpinnerAdapter);
        monthlyEveryWeekdayWeekdaySpinner.setSelection(0);

        monthlyEveryWeekdayWeekdaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (skipFirstMonthlyWeekdaySelect) {
                    skipFirstMonthlyWeekdaySelect = false;
                    return;
                }

                monthlyEveryWeekdayNumberDayRadioButton.performClick();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Nothing
            }
        });

        // The arrow image next to each spinner opens that spinner's drop-down through
        // performClick.
        View monthlyEveryWeekdayIndexSpinnerImg = linearLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayDaySpinnerImg);
        monthlyEveryWeekdayIndexSpinnerImg.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                monthlyEveryWeekdayIndexSpinner.performClick();
            }
        });

        View monthlyEveryWeekdayWeekdaySpinnerImg = linearLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayDayNameSpinnerImg);
        monthlyEveryWeekdayWeekdaySpinnerImg.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                monthlyEveryWeekdayWeekdaySpinner.performClick();
            }
        });

        // Monthly starts in the day-number variant, with day 1 every 1 month.
        monthlyEveryDayNumberDayRadioButton.setChecked(true);
        monthlyEveryWeekdayNumberDayRadioButton.setChecked(false);

        verticalSpacing = ViewUtils.dpToPx(10, activity);
        FlowLayout flowLayoutYearly = (FlowLayout) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayFlowLayout);
        flowLayoutYearly.setVerticalOffset(verticalSpacing);

        final RadioButton yearlyEveryMonthDayDayRadioButton = (RadioButton) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberRBtn);
        ViewUtils.applyFont(yearlyEveryMonthDayDayRadioButton, activity);
        ViewUtils.applyTextSize(yearlyEveryMonthDayDayRadioButton);
        yearlyEveryMonthDayDayRadioButton.setTextColor(Color.BLACK);

        final LinearLayout yearlyEveryMonthDayNumberEditLayout = (LinearLayout) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberEditLayout);
        yearlyEveryMonthDayNumberEditLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);

        yearlyEveryMonthDayNumberEditLayout.setLayoutParams(new LinearLayout.LayoutParams(minFieldWidth, LayoutParams.WRAP_CONTENT));

        final EditText yearlyEveryMonthDayNumberEdit = (EditText) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberEdit);
        ViewUtils.applyFont(yearlyEveryMonthDayNumberEdit, activity);
        ViewUtils.applyTextSize(yearlyEveryMonthDayNumberEdit);
        yearlyEveryMonthDayNumberEdit.setTextColor(Color.BLACK);
        yearlyEveryMonthDayNumberEdit.setText("1");
        yearlyEveryMonthDayNumberEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                yearlyEveryMonthDayDayRadioButton.performClick();
            }
        });

        yearlyEveryMonthDayNumberEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if (view == null) return;

                if (
                    view.equals(yearlyEveryMonthDayNumberEdit) && hasFocus
                ) {
                    yearlyEveryMonthDayDayRadioButton.performClick();
                }
            }
        });

        TextView yearlyEveryMonthDayNumberStartTextView = (TextView) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberStartCaption);
        ViewUtils.applyFont(yearlyEveryMonthDayNumberStartTextView, activity);
        ViewUtils.applyTextSize(yearlyEveryMonthDayNumberStartTextView);
        yearlyEveryMonthDayNumberStartTextView.setTextColor(Color.BLACK);

        TextView yearlyEveryMonthDayNumberMiddleTextView = (TextView) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberMiddleCaption);
        ViewUtils.applyFont(yearlyEveryMonthDayNumberMiddleTextView, activity);
        ViewUtils.applyTextSize(yearlyEveryMonthDayNumberMiddleTextView);
        yearlyEveryMonthDayNumberMiddleTextView.setTextColor(Color.BLACK);

        ArrayList<String> yearlyMonthEveryDayMonthStrings = new ArrayList<String>();

        for (int i = 0; i < monthNames.length; i++) {
            yearlyMonthEveryDayMonthStrings.add(monthNames[i]);
        }

        StringListAdapter yearlyEveryDayMonthSpinnerAdapter = new StringListAdapter(activity, yearlyMonthEveryDayMonthStrings);

        final Spinner yearlyEveryMonthDayMonthSpinner = (Spinner) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayMonthNameSpinner);
        yearlyEveryMonthDayMonthSpinner.setAdapter(yearlyEveryDayMonthSpinnerAdapter);
        yearlyEveryMonthDayMonthSpinner.setSelection(0);

        // After its skipped first callback, choosing a month selects the yearly day-number
        // variant.
        yearlyEveryMonthDayMonthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (skipFirstYearlyMonthSelect) {
                    skipFirstYearlyMonthSelect = false;
                    return;
                }

                yearlyEveryMonthDayDayRadioButton.performClick();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Nothing
            }
        });

        View yearlyEveryDayMonthSpinnerImg = linearLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayMonthNameSpinnerImg);
        yearlyEveryDayMonthSpinnerImg.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                yearlyEveryMonthDayMonthSpinner.performClick();
            }
        });

        final RadioButton yearlyEveryMonthWeekdayDayRadioButton = (RadioButton) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberRBtn);
        ViewUtils.applyFont(yearlyEveryMonthWeekdayDayRadioButton, activity);
        ViewUtils.applyTextSize(yearlyEveryMonthWeekdayDayRadioButton);
        yearlyEveryMonthWeekdayDayRadioButton.setTextColor(Color.BLACK);

        final Spinner yearlyEveryWeekdayIndexSpinner = (Spinner) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberIndexSpinner);
        yearlyEveryWeekdayIndexSpinner.setAdapter(monthlyEveryWeekdayDaySpinnerAdapter);
        yearlyEveryWeekdayIndexSpinner.setSelection(0);

        // The index, weekday and weekday-month spinners each switch to the yearly weekday variant
        // after their skipped first callback. They reuse the monthly index adapter, the
        // weekday-name adapter and the month adapter.
        yearlyEveryWeekdayIndexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (skipFirstYearlyIndexSelect) {
                    skipFirstYearlyIndexSelect = false;
                    return;
                }

                yearlyEveryMonthWeekdayDayRadioButton.performClick();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Nothing
            }
        });

        final Spinner yearlyEveryWeekdayWeekdaySpinner = (Spinner) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNameSpinner);
        yearlyEveryWeekdayWeekdaySpinner.setAdapter(monthlyEveryWeekdayDayNameSpinnerAdapter);
        yearlyEveryWeekdayWeekdaySpinner.setSelection(0);

        yearlyEveryWeekdayWeekdaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (skipFirstYearlyWeekdaySelect) {
                    skipFirstYearlyWeekdaySelect = false;
                    return;
                }

                yearlyEveryMonthWeekdayDayRadioButton.performClick();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Nothing
            }
        });

        View yearlyEveryWeekdayIndexSpinnerImg = linearLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberIndexSpinnerImg);
        yearlyEveryWeekdayIndexSpinnerImg.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                yearlyEveryWeekdayIndexSpinner.performClick();
            }
        });

        View yearlyEveryWeekdayWeekdaySpinnerImg = linearLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNameSpinnerImg);
        yearlyEveryWeekdayWeekdaySpinnerImg.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                yearlyEveryWeekdayWeekdaySpinner.performClick();
            }
        });

        TextView yearlyEveryMonthWeekdayNumberStartTextView = (TextView) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberStartCaption);
        ViewUtils.applyFont(yearlyEveryMonthWeekdayNumberStartTextView, activity);
        ViewUtils.applyTextSize(yearlyEveryMonthWeekdayNumberStartTextView);
        yearlyEveryMonthWeekdayNumberStartTextView.setTextColor(Color.BLACK);

        final Spinner yearlyEveryWeekdayMonthSpinner = (Spinner) linearLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayMonthNameSpinner);
        yearlyEveryWeekdayMonthSpinner.setAdapter(yearlyEveryDayMonthSpinnerAdapter);
        yearlyEveryWeekdayMonthSpinner.setSelection(0);

        yearlyEveryWeekdayMonthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (skipFirstYearlyWeekdayMonthSelect) {
                    skipFirstYearlyWeekdayMonthSelect = false;
                    return;
                }

                yearlyEveryMonthWeekdayDayRadioButton.performClick();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Nothing
            }
        });

        View yearlyEveryWeekdayMonthSpinnerImg = linearLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayMonthNameSpinnerImg);
        yearlyEveryWeekdayMonthSpinnerImg.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                yearlyEveryWeekdayMonthSpinner.performClick();
            }
        });

        // The same exclusivity rule for the yearly pair, keyed on the weekday button.
        OnClickListener yearlyRadioButtonsClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v == null) return;

                boolean weekDay = v.equals(yearlyEveryMonthWeekdayDayRadioButton);
                yearlyEveryMonthWeekdayDayRadioButton.setChecked(weekDay);
                yearlyEveryMonthDayDayRadioButton.setChecked(!weekDay);
            }
        };

        yearlyEveryMonthWeekdayDayRadioButton.setChecked(false);
        yearlyEveryMonthDayDayRadioButton.setChecked(true);

        yearlyEveryMonthWeekdayDayRadioButton.setOnClickListener(yearlyRadioButtonsClickListener);
        yearlyEveryMonthDayDayRadioButton.setOnClickListener(yearlyRadioButtonsClickListener);

        // The CalendarPicker is created in code and attached to the calendar container. Its date
        // listener records the tapped day as local midnight in pickedDayMillis, which
        // computeRemindTime reads when OK is pressed.
        final CalendarPicker datePicker = new CalendarPicker();

        LinearLayout calendarLayout = (LinearLayout) linearLayout.findViewById(R.id.markSetReminderDialogCalendarLayout);

        datePicker.attach(activity, calendarLayout, new CalendarPicker.DateSetListener() {

            @Override
            public void onDateSelected(int year, int month, int day) {

                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                calendar.set(Calendar.HOUR_OF_DAY, 0 );
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                long dateLong = calendar.getTimeInMillis();

                pickedDayMillis = dateLong;
            }
        });

        LinearLayout timeEditLayout = (LinearLayout) linearLayout.findViewById(R.id.markSetReminderDialogTimeEditLayout);
        timeEditLayout.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);

        ViewUtils.applyFont(timeEdit, activity);
        ViewUtils.applyTextSize(timeEdit);

        final Spinner spinner = (Spinner) linearLayout.findViewById(R.id.markSetReminderDialogRemindSpinner);
        spinner.setAdapter(spinnerAdapter);
        spinner.setSelection(0);

        // A choice at position 1 or later is final: the time is computed, reported as action 0,
        // and the dialog closes without OK being pressed. Example: position 4 uses
        // relativeOffsets[3] and adds 60 to Calendar.MINUTE, so a choice made at 10:12:47 yields
        // 11:12:00.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                boolean indexOK = (position > 0);

                if (indexOK) {
                    // Текущее время
                    Calendar cal = Calendar.getInstance();
                    long currentDate = System.currentTimeMillis();
                    cal.setTimeInMillis(currentDate);

                    // Модифицируем
                    Point modifier = (position <= relativeOffsets.length) ? relativeOffsets[position - 1] : null;

                    boolean truncate = false;

                    if (modifier != null) {
                        // A negative amount marks a day or month step. Its absolute value is
                        // added, and the time of day is then replaced by the default start time.
                        // Example: position 8 at 21:40 gives the day after tomorrow at 08:00 when
                        // no preference is stored.
                        if (modifier.y < 0) {
                            truncate = true;
                        }
                        int modifierIndex = modifier.x;
                        int modifierValue = Math.abs(modifier.y);
                        cal.add(modifierIndex, modifierValue);
                    }

                    if (truncate) {
                        cal.set(Calendar.HOUR_OF_DAY, getDefaultStartHour());
                        cal.set(Calendar.MINUTE, getDefaultStartMinute());
                    }
                    // Seconds and milliseconds are dropped in both cases, so a five-minute step
                    // from 10:12:47 gives 10:17:00.
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);

                    currentDate = cal.getTimeInMillis();

                    // Отправляем выбор на сохранение и закрываемся
                    int dateTimeSeconds = (int) (currentDate / 1000);
                    if (callback != null) {
                        // The flag is set before the callback, so the dismiss listener fired by
                        // dismissDialog does not report a cancel as well.
                        resultReported[0] = true;
                        callback.onReminderResult(0, dateTimeSeconds, null);
                    }
                    BaseActivity.hideKeyboard(activity, timeEdit);
                    BaseActivity.dismissDialog(dialog);
                    dialog = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Nothing
            }
        });

        LinearLayout directedValuesLayout = (LinearLayout) linearLayout.findViewById(R.id.markSetReminderDialogRemindDefaultValuesLayout);
        // When this is hidden, only the calendar and the time field remain for one-time reminders.
        directedValuesLayout.setVisibility(showDefaultRemindValues ? View.VISIBLE : View.GONE);

        final ImageButton okBtn = (ImageButton) linearLayout.findViewById(R.id.markSetReminderDialogBtnOk);

        // Validates the visible mode and reports it. In periodic mode it collects rule parameters
        // by period type, checks the start and end moments, and builds the rule with
        // ReminderRules.buildRule. In one-time mode it computes epoch seconds from the calendar
        // and the time field. A failed check shows a toast and returns, leaving the dialog open.
        okBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                HashMap<String, String> parameters = new HashMap<>();

                int dateTimeSeconds = -1;
                int action = 0; // 0 — отметить, 1 — удалить, 2 — отмена

                String reminderRule = null;

                int currentRemindPeriod = -1;

                boolean isOneTimeRemind = true;

                // Periodic mode applies only when the feature is on and the periodic part is
                // visible; otherwise everything below runs as one-time.
                if (hasPeriodicReminderFeature && (periodicLayout.getVisibility() == View.VISIBLE)) {

                    isOneTimeRemind = false;

                    currentRemindPeriod = periodicSpinner.getSelectedItemPosition();

                    String dayOfPeriod;

                    switch(currentRemindPeriod) {

                        // Daily: the day key gets either the positive interval from the field or
                        // the token workday. Example: a field value of "3" gives day=3.
                        case 0:

                            if (dailyEveryNumberDayRadioButton.isChecked()) {

                                int numberOfDays = ReminderDialogHelper.readIntOr(dailyEveryNumberEdit, -1);

                                if (numberOfDays <= 0) {
                                    Toast.makeText(
                                            activity,
                                            "Значение дня повтора должно быть целым положительным числом",
                                            Toast.LENGTH_LONG
                                    ).show();
                                    return;
                                }

                                dayOfPeriod = String.valueOf(numberOfDays);
                            } else {
                                dayOfPeriod = "workday";
                            }

                            parameters.put("day", dayOfPeriod);

                            break;
                        case 1:

                            // Weekly: week_index is the positive week interval. days lists the
                            // checked days, Monday to Sunday, each token followed by ';'. Example:
                            // Monday and Friday give "m;f;", all seven collapse to "all;", and no
                            // checked day is refused.
                            int weekOfPeriod = ReminderDialogHelper.readIntOr(weeklyEveryNumberEdit, -1);

                            if (weekOfPeriod <= 0) {
                                Toast.makeText(
                                        activity,
                                        "Значение недели повтора должно быть целым положительным числом",
                                        Toast.LENGTH_LONG
                                ).show();
                                return;
                            }

                            parameters.put("week_index", String.valueOf(weekOfPeriod));

                            StringBuilder daysOfWeekString = new StringBuilder();

                            int count = 0;

                            if (mondayCheckBox.isChecked()) {
                                daysOfWeekString.append("m" + ";");
                                count++;
                            }
                            if (tuesdayCheckBox.isChecked()) {
                                daysOfWeekString.append("tu" + ";");
                                count++;
                            }
                            if (wednesdayCheckBox.isChecked()) {
                                daysOfWeekString.append("w" + ";");
                                count++;
                            }
                            if (thursdayCheckBox.isChecked()) {
                                daysOfWeekString.append("th" + ";");
                                count++;
                            }
                            if (fridayCheckBox.isChecked()) {
                                daysOfWeekString.append("f" + ";");
                                count++;
                            }
                            if (saturdayCheckBox.isChecked()) {
                                daysOfWeekString.append("sa" + ";");
                                count++;
                            }
                            if (sundayCheckBox.isChecked()) {
                                daysOfWeekString.append("su" + ";");
                                count++;
                            }
                            if (count == 0) {
                                Toast.makeText(
                                        activity,
                                        "Выберите хотя бы один день недели",
                                        Toast.LENGTH_LONG
                                ).show();
                                return;
                            }

                            if(count == 7) { // Все дни недели
                                daysOfWeekString.setLength(0);
                                daysOfWeekString.append("all" + ";");
                            }

                            parameters.put("days", daysOfWeekString.toString());

                            break;

                        case 2:

                            // Monthly, day-number variant: month_day_index must be 1 to 31, and
                            // month_index is the positive interval from the month field. The
                            // weekday variant stores the same kind of interval as month_index, the
                            // index spinner position 0 to 4 as weekday_index, and a weekday token.
                            boolean monthDayChecked = monthlyEveryDayNumberDayRadioButton.isChecked();

                            if (monthDayChecked) {

                                int dayOfMonth = ReminderDialogHelper.readIntOr(monthlyEveryDayNumberEdit, -1);

                                if ((dayOfMonth <= 0) || (dayOfMonth > 31)) {
                                    Toast.makeText(
                                            activity,
                                            "День месяца может быть от 1 до 31",
                                            Toast.LENGTH_LONG
                                    ).show();
                                    return;
                                }

                                int monthOfYear = ReminderDialogHelper.readIntOr(monthlyEveryMonthNumberEdit, -1);

                                if (monthOfYear <= 0) {
                                    Toast.makeText(
                                            activity,
                                            "Месяц может быть только целым положительным числом",
                                            Toast.LENGTH_LONG
                                    ).show();
                                    return;
                                }

                                parameters.put("month_day_index", String.valueOf(dayOfMonth));
                                parameters.put("month_index", String.valueOf(monthOfYear));

                            } else {

                                int monthOfYear = ReminderDialogHelper.readIntOr(monthlyEveryWeekdayMonthNumberEdit, -1);

                                if (monthOfYear <= 0) {
                                    Toast.makeText(
                                            activity,
                                            "Месяц может быть только целым положительным числом",
                                            Toast.LENGTH_LONG
                                    ).show();
                                    return;
                                }

                                parameters.put("month_index", String.valueOf(monthOfYear));

                                String selectedWeekIndex = "" + monthlyEveryWeekdayIndexSpinner.getSelectedItemPosition();

                                parameters.put("weekday_index", selectedWeekIndex);

                                String selectedWeekday;
                                // Maps the spinner position to a token in weekdayNames order.
                                // Example: position 4 gives "tu", and a position outside 0 to 9
                                // gives an empty token.
                                switch (monthlyEveryWeekdayWeekdaySpinner.getSelectedItemPosition()) {
                                    case 0:
                                        selectedWeekday = "everyday";
                                        break;
                                    case 1:
                                        selectedWeekday = "workday";
                                        break;
                                    case 2:
                                        selectedWeekday = "weekend";
                                        break;
                                    case 3:
                                        selectedWeekday = "m";
                                        break;
                                    case 4:
                                        selectedWeekday = "tu";
                                        break;
                                    case 5:
                                        selectedWeekday = "w";
                                        break;
                                    case 6:
                                        selectedWeekday = "th";
                                        break;
                                    case 7:
                                        selectedWeekday = "f";
                                        break;
                                    case 8:
                                        selectedWeekday = "sa";
                                        break;
                                    case 9:
                                        selectedWeekday = "su";
                                        break;
                                    default:
                                        selectedWeekday = "";
                                        break;
                                }

                                parameters.put("weekday", selectedWeekday);
                            }

                            break;

                        case 3:

                            // Yearly: month_index here is the 0-based spinner position 0 to 11,
                            // not an interval as in the monthly case. The day variant checks
                            // month_day against ReminderRules.daysInMonth for that month. The
                            // weekday variant stores the month, the index and a weekday token, as
                            // the monthly one does.
                            boolean monthOfYearDayChecked = yearlyEveryMonthDayDayRadioButton.isChecked();

                            if (monthOfYearDayChecked) {

                                int dayInMonth = ReminderDialogHelper.readIntOr(yearlyEveryMonthDayNumberEdit, -1);

                                if (dayInMonth <= 0) {
                                    Toast.makeText(
                                            activity,
                                            "Дата должна быть положительным числом",
                                            Toast.LENGTH_LONG
                                    ).show();
                                    return;
                                }

                                int monthIndex = yearlyEveryMonthDayMonthSpinner.getSelectedItemPosition();

                                int maxDays = ReminderRules.daysInMonth[monthIndex];

                                if (dayInMonth > maxDays) {
                                    Toast.makeText(
                                            activity,
                                            String.format("В выбранном месяце не бывает больше %d дней", maxDays),
                                            Toast.LENGTH_LONG
                                    ).show();
                                    return;
                                }

                                parameters.put("month_day", String.valueOf(dayInMonth));
                                parameters.put("month_index", String.valueOf(monthIndex));

                            } else {

                                parameters.put("month_index", String.valueOf(yearlyEveryWeekdayMonthSpinner.getSelectedItemPosition()));

                                String selectedWeekIndex = "" + yearlyEveryWeekdayIndexSpinner.getSelectedItemPosition();

                                parameters.put("weekday_index", selectedWeekIndex);

                                String selectedWeekday;
                                switch (yearlyEveryWeekdayWeekdaySpinner.getSelectedItemPosition()) {
                                    case 0:
                                        selectedWeekday = "everyday";
                                        break;
                                    case 1:
                                        selectedWeekday = "workday";
                                        break;
                                    case 2:
                                        selectedWeekday = "weekend";
                                        break;
                                    case 3:
                                        selectedWeekday = "m";
                                        break;
                                    case 4:
                                        selectedWeekday = "tu";
                                        break;
                                    case 5:
                                        selectedWeekday = "w";
                                        break;
                                    case 6:
                                        selectedWeekday = "th";
                                        break;
                                    case 7:
                                        selectedWeekday = "f";
                                        break;
                                    case 8:
                                        selectedWeekday = "sa";
                                        break;
                                    case 9:
                                        selectedWeekday = "su";
                                        break;
                                    default:
                                        selectedWeekday = "";
                                        break;
                                }

                                parameters.put("weekday", selectedWeekday);
                            }

                            break;

                    }
                }

                if (isOneTimeRemind) {

                    // The moment must be strictly after now in whole seconds, so a time equal to
                    // the current second is refused.
                    dateTimeSeconds = ReminderDialogHelper.computeRemindTime(datePicker, timeEdit);

                    int currentTime = (int) (System.currentTimeMillis() / 1000);

                    if (currentTime >= dateTimeSeconds) {

                        Toast.makeText(
                                activity,
                                "Напоминание можно ставить только на будущее",
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                } else { // Периодические напоминания


                    if (hasPeriodicReminderFeature) {

                        // Stays empty if reading fails; parseTimePoint turns that into (-1, -1),
                        // and the format toast below appears.
                        String timeOfDay = "";

                        try {
                            timeOfDay = periodicTimeEdit.getText().toString();
                        } catch (Exception e) {
                        }

                        Point timePoint = ReminderDialogHelper.parseTimePoint(timeOfDay);

                        // parseTimePoint sets both parts to -1 together, so either test alone
                        // catches a bad time; "25:10" fails here.
                        if (timePoint.x < 0) {
                            Toast.makeText(
                                    activity,
                                    "Ошибка в формате времени периодического напоминания",
                                    Toast.LENGTH_LONG
                            ).show();
                            return;
                        }

                        if (timePoint.y < 0) {
                            Toast.makeText(
                                    activity,
                                    "Ошибка в формате времени периодического напоминания",
                                    Toast.LENGTH_LONG
                            ).show();
                            return;
                        }

                        // The time of day in milliseconds. Example: 08:30 gives (8 * 60 + 30) * 60
                        // * 1000 = 30,600,000. Added to the start day's midnight, it gives the
                        // first moment checked against now.
                        long offset = (timePoint.x * 60 + timePoint.y) * 60 * 1000L;

                        long startMillis = startDateMillis + offset; // Смещение времени

                        // The start day plus the time must be after now, so today with a time that
                        // has already passed is refused.
                        if (startMillis <= System.currentTimeMillis()) {
                            Toast.makeText(
                                    activity,
                                    "Момент начала периодических напоминаний должен быть в будущем",
                                    Toast.LENGTH_LONG
                            ).show();
                            return;
                        }

                        // An end date of 0, or an unchecked end box, means no end. Otherwise the
                        // same time of day is added, so the end is compared as a moment on the end day.
                        long endMillis = (!periodicDatesEndCheckBox.isChecked() || (endDateMillis <= 0)) ? 0 : endDateMillis + offset; // Смещение времени

                        // An active end moment must not be before the start moment and must be
                        // after now. Equal start and end moments pass the first check.
                        if (endMillis > 0) {
                            if (endMillis < startMillis) {
                                Toast.makeText(
                                        activity,
                                        "Момент окончания периодических напоминаний не может быть раньше момента их начала",
                                        Toast.LENGTH_LONG
                                ).show();
                                return;
                            } else if (endMillis <= System.currentTimeMillis()) {
                                Toast.makeText(
                                        activity,
                                        "Момент окончания периодических напоминаний должен быть в будущем либо отсутствовать",
                                        Toast.LENGTH_LONG
                                ).show();
                                return;
                            }
                        }

                        // The stored dates are the day midnights without the time offset;
                        // hours_start and minutes_start carry the time separately. date_end is
                        // written only while an end is active.
                        parameters.put("date_begin",String.valueOf(startDateMillis));

                        if (endMillis > 0) {
                            parameters.put("date_end", String.valueOf(endDateMillis));
                        }

                        parameters.put("hours_start", String.valueOf(timePoint.x));
                        parameters.put("minutes_start", String.valueOf(timePoint.y));

                        // buildRule receives the period type and all collected keys, and a null
                        // result means it rejected them.
                        reminderRule = ReminderRules.buildRule(currentRemindPeriod, parameters);

                        if (reminderRule == null) {
                            Toast.makeText(
                                    activity,
                                    "Ошибка во входных данных",
                                    Toast.LENGTH_LONG
                            ).show();
                            return;
                        }

                        if (endMillis > 0) { // Момент окончания присутствует
                            // With an end date, the first occurrence computed from the rule and
                            // the start day must not fall after the end moment. Example: a yearly
                            // rule for a date two months ahead with an end one month ahead is
                            // refused.
                            long firstReminderMillis = ReminderRules.getFirstReminderMillis(reminderRule, startDateMillis);
                            if (firstReminderMillis > endMillis) {
                                Toast.makeText(
                                        activity,
                                        "Момент завершения периодических напоминаний не может быть раньше первого напоминания",
                                        Toast.LENGTH_LONG
                                ).show();
                                return;
                            }
                        }
                    }
                }

                // action is always 0 on this path. For a periodic result dateTimeSeconds is still
                // -1, so the callback receives -1 and a non-null rule. For a one-time result it
                // receives the seconds and a null rule.
                if (callback != null) {
                    resultReported[0] = true;
                    callback.onReminderResult(action, dateTimeSeconds, reminderRule);
                }

                // Either time field may have had the keyboard, so both are cleared before
                // dismissing. Dismissing then fires the dismiss listener with the flag already
                // set.
                BaseActivity.hideKeyboard(activity, timeEdit);
                BaseActivity.hideKeyboard(activity, periodicTimeEdit);
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        });

        // Reports action 1 with 0 seconds and a null rule, then closes the dialog. The button is
        // visible only when a reminder or rule already exists.
        final ImageButton deleteBtn = (ImageButton) linearLayout.findViewById(R.id.markSetReminderDialogBtnDelete);
        deleteBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (callback != null) {
                    resultReported[0] = true;
                    callback.onReminderResult(1, 0, null);
                }

                BaseActivity.hideKeyboard(activity, timeEdit);
                BaseActivity.hideKeyboard(activity, periodicTimeEdit);
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        });

        ImageButton cancelBtn = (ImageButton) linearLayout.findViewById(R.id.markSetReminderDialogBtnCancel);

        // This fires on every dismissal of the dialog, not only through the cancel buttons, and
        // reports action 2 unless a result was already delivered.
        dialog.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {

                if ((callback != null) && !resultReported[0]) {
                    callback.onReminderResult(2, 0, null);
                }

                BaseActivity.hideKeyboard(activity, timeEdit);

                // Clears the static field only if it still refers to this dialog, so an older
                // dialog's listener cannot drop a newer dialog created by a later call.
                if (dialog == arg0) {
                    dialog = null;
                }
            }
        });

        // Shared by the cancel button and the caption close button. It reports action 2 directly
        // and sets the flag, so the dismiss listener does not report again.
        OnClickListener buttonsClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (callback != null) {
                    resultReported[0] = true;
                    callback.onReminderResult(2, 0, null);
                }

                BaseActivity.hideKeyboard(activity, timeEdit);
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        };

        cancelBtn.setOnClickListener(buttonsClickListener);

        ImageButton captionCloseBtn = (ImageButton) linearLayout.findViewById(R.id.markSetReminderDialogCaptionBtnClose);
        captionCloseBtn.setOnClickListener(buttonsClickListener);

        // Fills the one-time date and time before the text watcher below is attached, so the
        // watcher does not check this initial text.
        ReminderDialogHelper.fillDefaultTime(datePicker, timeEdit, remindSeconds);

        final EditText finalPeriodicTimeEdit = periodicTimeEdit;

        // Недопустимый ввод времени (не ЧЧ:ММ) откатывается к прежнему тексту
        timeEdit.addTextChangedListener(new TextWatcher() {

            // Text before the latest edit, captured in beforeTextChanged. An invalid result is
            // replaced by this text.
            private String lastValid = "";

            // Checks the new text recorded by onTextChanged. Rules: at most five characters, a
            // colon at index 1 or 2, at most two characters after it, hours no greater than 24,
            // and minutes 0 to 59, with empty hour or minute parts allowed while typing. Example:
            // "9:" and "09:3" pass, while "0930" and "09:75" are reverted. Empty text has no
            // colon, so clearing the field is also reverted.
            @Override
            public void afterTextChanged(Editable s) {

                // The restore below calls setText, which runs this watcher again; skipChange makes
                // that nested pass return at once.
                if (skipChange) {
                    skipChange = false;
                    return;
                }

                int length = lastInput.length();

                boolean invalid = (length > 5);

                int colon = lastInput.indexOf(":");

                if (!invalid && (colon <= 0)) {
                    invalid = true;
                }

                // colon > 2 rejects three-digit hours, and length - colon > 3 rejects more than
                // two minute digits. Example: "1:234" has its colon at 1, and 5 - 1 = 4 is more
                // than 3.
                if (!invalid && ((colon > 2) || (length - colon > 3))) {
                    invalid = true;
                }

                String minutesPart;

                if (!invalid) {
                    String hoursPart = lastInput.substring(0, colon);
                    minutesPart = lastInput.substring(colon + 1, length);
                    if (hoursPart.length() != 0) {
                        int hours = StringUtils.parseInt(hoursPart, -1);
                        invalid = (hours < 0) || (hours > 24);
                    }
                } else {
                    minutesPart = "";
                }

                if (!invalid && (minutesPart.length() != 0)) {
                    int minutes = StringUtils.parseInt(minutesPart, -1);
                    invalid = (minutes < 0) || (minutes > 59);
                }

                if (invalid) {

                    skipChange = true;

                    // skipChange stays true through the nested callbacks, so beforeTextChanged
                    // does not overwrite lastValid with the text being restored.
                    timeEdit.setText(lastValid);

                    int validLength = (lastValid != null) ? lastValid.length() : -1;

                    // The cursor returns to the recorded range only if that range fits in the
                    // restored text. Example: deleting the colon of "12:30" records start 2, count
                    // 1 and after 0, so the range becomes 3 to 3 and the cursor lands after the
                    // restored colon.
                    if (
                            (selStart >= 0) && (selStart <= validLength)
                            &&
                            (selEnd >= 0) && (selEnd <= validLength)
                    ) {
                        timeEdit.setSelection(selStart, selEnd);
                    }

                    // The nested pass already cleared the flag; clearing it again leaves the
                    // watcher ready for the next edit either way.
                    skipChange = false;
                }
            }

            // True only while the watcher is restoring text itself.
            private boolean skipChange = false;

            // The full new text, recorded by onTextChanged for afterTextChanged to check.
            private String lastInput = "";

            // Runs before each change. It records the current text as the last good value and the
            // replaced range start to start + count as the cursor range to restore. For a deletion
            // not at the start, selStart moves one past start. Example: typing "5" at the end of
            // "12:30" records 5 to 5; "12:305" is too long, so "12:30" returns with the cursor at
            // 5.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!skipChange) {
                    lastValid = s.toString();

                    selStart = start;
                    selEnd = start + count;

                    if (
                            (after == 0)
                            &&
                            (start != 0)
                    ) {
                        selStart = start + 1;
                    }

                }
            }

            // -1 until the first edit; negative bounds fail the range check, so no selection is
            // applied then.
            private int selStart = -1;
            private int selEnd = -1;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                lastInput = s.toString();
            }
        });

        // Stays null when the periodic feature is off, so ReminderRules.hasRule below receives
        // null in that case.
        HashMap<String, String> parameters = null;

        if (hasPeriodicReminderFeature) {

            // The calendar still holds today's midnight. Calendar numbers weeks from Sunday while
            // weekdayNames runs from Monday, so Wednesday becomes position 5 and Sunday becomes 9.
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

            // Индекс дня в списке weekdayNames
            switch (dayOfWeek) {

                case Calendar.MONDAY:
                    dayOfWeek = 3;
                    break;
                case Calendar.TUESDAY:
                    dayOfWeek = 4;
                    break;
                case Calendar.WEDNESDAY:
                    dayOfWeek = 5;
                    break;
                case Calendar.THURSDAY:
                    dayOfWeek = 6;
                    break;
                case Calendar.FRIDAY:
                    dayOfWeek = 7;
                    break;
                case Calendar.SATURDAY:
                    dayOfWeek = 8;
                    break;
                case Calendar.SUNDAY:
                    dayOfWeek = 9;
                    break;
            }

            // DAY_OF_WEEK_IN_MONTH is 1-based (1..5), so subtracting 1 gives the index spinner
            // position. Example: the second Tuesday selects "2", a fifth one selects "последн.".
            int weekOfMonth = calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH);
            int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
            int currentMonth = calendar.get(Calendar.MONTH);

            // The yearly defaults point at today. The day variant gets today's day and month, and
            // the weekday variant is preset to today's index, weekday and month. Example: Friday
            // the 17th of the month at Calendar.MONTH 6 gives day 17, month position 6, weekday
            // position 7 and index position 2.
            yearlyEveryMonthDayDayRadioButton.setChecked(true);
            yearlyEveryMonthWeekdayDayRadioButton.setChecked(false);

            yearlyEveryMonthDayNumberEdit.setText(String.valueOf(currentDay));

            yearlyEveryMonthDayMonthSpinner.setSelection(currentMonth);

            yearlyEveryWeekdayIndexSpinner.setSelection(weekOfMonth - 1);
            yearlyEveryWeekdayWeekdaySpinner.setSelection(dayOfWeek);

            yearlyEveryWeekdayMonthSpinner.setSelection(currentMonth);

            // The periodic time field starts at the preferred start time, for example "08:00" when
            // no preference is stored.
            finalPeriodicTimeEdit.setText(String.format("%02d:%02d", getDefaultStartHour(), getDefaultStartMinute()));

            // Today is the start and there is no end. Both date texts show today, and the end text
            // is greyed because its view is disabled.
            startDateMillis = dateLong;
            endDateMillis = 0;

            SimpleDateFormat formatter = new SimpleDateFormat("EEE dd.MM.yyyy");

            String dateString = formatter.format(dateLong);

            periodicDatesStartValueTextView.setText(dateString);
            periodicDatesEndValueTextView.setText(dateString);

            // Parsed into the same keys the OK handler writes. A null result or an empty map
            // leaves the defaults above in place.
            parameters = ReminderRules.parseRule(remindPeriodRule);

            if ((parameters != null) && (parameters.size() > 0)) {

                String parameterValue = null;

                // type is the period position 0 to 3 that buildRule received, and
                // ReminderRules.isValidType decides whether any period values are restored.
                int type = StringUtils.parseInt(parameters.get("type"), -1);

                if (ReminderRules.isValidType(type)) {

                    switch (type) {

                        // Each case restores its period only when its values pass checks like
                        // those of the OK handler. Otherwise the period spinner stays on daily and
                        // the defaults remain.
                        case 0:

                            parameterValue = parameters.get("day");
                            if (parameterValue != null) {
                                if (parameterValue.equals("workday")) {

                                    periodicSpinner.setSelection(0);

                                    dailyEveryWorkingDayRadioButton.setChecked(true);
                                    dailyEveryNumberDayRadioButton.setChecked(false);

                                } else {
                                    int count = StringUtils.parseInt(parameterValue, -1);
                                    if (count > 0) {

                                        periodicSpinner.setSelection(0);

                                        dailyEveryWorkingDayRadioButton.setChecked(false);
                                        dailyEveryNumberDayRadioButton.setChecked(true);

                                        dailyEveryNumberEdit.setText(parameterValue);
                                    }
                                }
                            }

                            break;

                        case 1:

                            String weekIndexString = parameters.get("week_index");
                            if (weekIndexString != null) {
                                int weekIndex = StringUtils.parseInt(weekIndexString, -1);
                                if (weekIndex > 0) {

                                    parameterValue = parameters.get("days");
                                    if (parameterValue != null) {

                                        boolean mondaySet = false;
                                        boolean tuesdaySet = false;
                                        boolean wednesdaySet = false;
                                        boolean thursdaySet = false;
                                        boolean fridaySet = false;
                                        boolean saturdaySet = false;
                                        boolean sundaySet = false;

                                        // The exact string "all;" checks every box. Otherwise
                                        // tokens are split on ';' and matched exactly, so "m;f;"
                                        // sets Monday and Friday. Unknown tokens are ignored, and
                                        // a rule with no known day keeps the defaults.
                                        if (parameterValue.equals("all" + ";")) {

                                            mondaySet = true;
                                            tuesdaySet = true;
                                            wednesdaySet = true;
                                            thursdaySet = true;
                                            fridaySet = true;
                                            saturdaySet = true;
                                            sundaySet = true;

                                        } else {

                                            String[] items = parameterValue.split(";");
                                            if (
                                                (items != null)
                                                &&
                                                (items.length > 0)
                                            ) {
                                                ArrayList<String> itemsList = new ArrayList<>(Arrays.asList(items));
                                                mondaySet = itemsList.contains("m");
                                                tuesdaySet = itemsList.contains("tu");
                                                wednesdaySet = itemsList.contains("w");
                                                thursdaySet = itemsList.contains("th");
                                                fridaySet = itemsList.contains("f");
                                                saturdaySet = itemsList.contains("sa");
                                                sundaySet = itemsList.contains("su");
                                            }
                                        }

                                        int checkedAmount = 0;

                                        if (mondaySet) {
                                            checkedAmount++;
                                        }
                                        if (tuesdaySet) {
                                            checkedAmount++;
                                        }
                                        if (wednesdaySet) {
                                            checkedAmount++;
                                        }
                                        if (thursdaySet) {
                                            checkedAmount++;
                                        }
                                        if (fridaySet) {
                                            checkedAmount++;
                                        }
                                        if (saturdaySet) {
                                            checkedAmount++;
                                        }
                                        if (sundaySet) {
                                            checkedAmount++;
                                        }

                                        if (checkedAmount > 0) {

                                            periodicSpinner.setSelection(1);

                                            weeklyEveryNumberEdit.setText(weekIndexString);

                                            mondayCheckBox.setChecked(mondaySet);
                                            tuesdayCheckBox.setChecked(tuesdaySet);
                                            wednesdayCheckBox.setChecked(wednesdaySet);
                                            thursdayCheckBox.setChecked(thursdaySet);
                                            fridayCheckBox.setChecked(fridaySet);
                                            saturdayCheckBox.setChecked(saturdaySet);
                                            sundayCheckBox.setChecked(sundaySet);
                                        }
                                    }
                                }
                            }

                            break;

                        case 2:

                            // For the monthly type, month_index is the positive month interval. A
                            // month_day_index of 1 to 31 restores the day variant. Otherwise, a
                            // weekday_index of 0 to 4 plus a token for which
                            // ReminderRules.weekdayIndex returns 0 or more restores the weekday
                            // variant, and that result is used as the weekday spinner position.
                            int monthInterval = StringUtils.parseInt(parameters.get("month_index"), -1);
                            if (monthInterval > 0) {

                                int monthDayIndex = StringUtils.parseInt(parameters.get("month_day_index"), -1);
                                if (
                                        (monthDayIndex > 0)
                                        &&
                                        (monthDayIndex <= 31)
                                ) {

                                    periodicSpinner.setSelection(2);

                                    monthlyEveryDayNumberDayRadioButton.setChecked(true);
                                    monthlyEveryWeekdayNumberDayRadioButton.setChecked(false);

                                    monthlyEveryDayNumberEdit.setText(String.valueOf(monthDayIndex));
                                    monthlyEveryMonthNumberEdit.setText(String.valueOf(monthInterval));

                                } else {

                                    int weekdayIndex = StringUtils.parseInt(parameters.get("weekday_index"), -1);
                                    if (weekdayIndex >= 0 && weekdayIndex <= 4) {

                                        int weekdayNumber = ReminderRules.weekdayIndex(parameters.get("weekday"));
                                        if (weekdayNumber >= 0) {

                                            periodicSpinner.setSelection(2);

                                            monthlyEveryDayNumberDayRadioButton.setChecked(false);
                                            monthlyEveryWeekdayNumberDayRadioButton.setChecked(true);

                                            monthlyEveryWeekdayMonthNumberEdit.setText(String.valueOf(monthInterval));

                                            monthlyEveryWeekdayIndexSpinner.setSelection(weekdayIndex);
                                            monthlyEveryWeekdayWeekdaySpinner.setSelection(weekdayNumber);

                                        }
                                    }
                                }
                            }

                            break;

                        case 3:

                            // For the yearly type, month_index is the 0-based month, 0 to 11. A
                            // month_day of 1 to 31 that also fits ReminderRules.daysInMonth for
                            // that month restores the day variant. A month_day outside 1 to 31
                            // tries the weekday variant instead.
                            int monthOfYear = StringUtils.parseInt(parameters.get("month_index"), -1);
                            if (
                                    (monthOfYear >= 0)
                                    &&
                                    (monthOfYear <= 11)
                            ) {

                                int monthDay = StringUtils.parseInt(parameters.get("month_day"), -1);
                                if (
                                        (monthDay >= 1)
                                        &&
                                        (monthDay <= 31)
                                ) {

                                    if (monthDay <= ReminderRules.daysInMonth[monthOfYear]) {

                                        periodicSpinner.setSelection(3);

                                        yearlyEveryMonthDayDayRadioButton.setChecked(true);
                                        yearlyEveryMonthWeekdayDayRadioButton.setChecked(false);

                                        yearlyEveryMonthDayNumberEdit.setText(String.valueOf(monthDay));

                                        yearlyEveryMonthDayMonthSpinner.setSelection(monthOfYear);
                                    }

                                } else {

                                    int weekdayIndex = StringUtils.parseInt(parameters.get("weekday_index"), -1);
                                    if (weekdayIndex >= 0 && weekdayIndex <= 4) {

                                        int weekdayNumber = ReminderRules.weekdayIndex(parameters.get("weekday"));
                                        if (weekdayNumber >= 0) {

                                            periodicSpinner.setSelection(3);

                                            yearlyEveryMonthDayDayRadioButton.setChecked(false);
                                            yearlyEveryMonthWeekdayDayRadioButton.setChecked(true);

                                            yearlyEveryWeekdayIndexSpinner.setSelection(weekdayIndex);
                                            yearlyEveryWeekdayWeekdaySpinner.setSelection(weekdayNumber);
                                            yearlyEveryWeekdayMonthSpinner.setSelection(monthOfYear);

                                        }
                                    }
                                }
                            }

                            break;
                    }
                }

                // Applies to any non-empty parsed rule, even one whose type was rejected. A
                // missing or out-of-range start hour or minute falls back to the preferences.
                // Example: hours_start 7 with no minutes_start gives "07:00" when the preferred
                // minute is 0.
                int startHours = StringUtils.parseInt(parameters.get("hours_start"), -1);

                int defaultStartHour = getDefaultStartHour();

                if ((startHours < 0) || (startHours >=24)) {
                    startHours = defaultStartHour;
                }

                int startMinutes = StringUtils.parseInt(parameters.get("minutes_start"), -1);

                int defaultStartMinute = getDefaultStartMinute();

                if ((startMinutes < 0) || (startMinutes >= 60)) {
                    startMinutes = defaultStartMinute;
                }

                finalPeriodicTimeEdit.setText(String.format("%02d:%02d", startHours, startMinutes));

                // date_begin and date_end are read as milliseconds, as the OK handler wrote them.
                // A value of 0, or one that cannot be read, keeps today as the start and no end.
                long dateBegin = StringUtils.parseLong(parameters.get("date_begin"), 0);

                if (dateBegin > 0) {

                    startDateMillis = dateBegin;

                    dateString = formatter.format(dateBegin);

                    periodicDatesStartValueTextView.setText(dateString);
                }

                long dateEndRead = StringUtils.parseLong(parameters.get("date_end"), 0);

                if (dateEndRead > 0) {

                    endDateMillis = dateEndRead;

                    dateString = formatter.format(dateEndRead);

                    periodicDatesEndValueTextView.setText(dateString);
                }

                // The end box is checked exactly when a saved end date was read.
                periodicDatesEndCheckBox.setChecked(dateEndRead > 0);

            }
        }

        // A reminder counts as existing when there are positive seconds or the parsed rule passes
        // ReminderRules.hasRule; only then is delete offered, and the placeholder layout next to
        // it follows the same visibility.
        boolean alreadySetted = ((remindSeconds > 0) || (ReminderRules.hasRule(parameters)));

        deleteBtn.setVisibility(alreadySetted ? View.VISIBLE : View.GONE);

        LinearLayout deleteBtnDummy = (LinearLayout) linearLayout.findViewById(R.id.markSetReminderDialogBtnDeleteDummyLayout);

        if (deleteBtnDummy != null) {
            deleteBtnDummy.setVisibility(alreadySetted ? View.VISIBLE : View.GONE);
        }

        // An existing rule without one-time seconds opens on the periodic tab, using the same
        // background and visibility changes as the tab listener.
        if (alreadySetted && (remindSeconds <= 0)) {
            tabOneTime.setBackgroundResource(R.drawable.reminder_tab_inactive_bg);
            tabPeriodic.setBackgroundResource(R.drawable.reminder_tab_chosen_bg);
            oneTimeLayout.setVisibility(View.GONE);
            periodicLayout.setVisibility(View.VISIBLE);
        }

        // A transparent window background leaves only the layout's own nine-patch pieces visible
        // as the dialog frame.
        ColorDrawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);

        dialog.getWindow().setBackgroundDrawable(transparentDrawable);

        // Shown last, once every control holds its default or saved value.
        dialog.show();
    }
}
