/*
 * Keeps the chosen date as epoch milliseconds, starting at the time of construction. attach builds
 * a CalendarView that shows that date and puts it into the layout. Each tapped day overwrites the
 * date and is passed to the listener. setDateMillis before attach only stores the value; after
 * attach it also moves the view.
 */
package app.ui;

import android.widget.CalendarView;
import android.widget.LinearLayout;

import java.util.Calendar;

import ru.talvovan.app_288000054410.BaseActivity;

/**
 * The date part of the reminder dialog: a month calendar put into the dialog's calendar layout;
 * a tapped day is reported to the listener.
 */
public class CalendarPicker {

    /** A day tapped in the calendar (month counted from 0). */
    public interface DateSetListener {
        void onDateSelected(int year, int month0, int day);
    }

    private CalendarView calendarView;
    private long dateMillis = System.currentTimeMillis();

    public void attach(BaseActivity activity, LinearLayout layout, final DateSetListener listener) {
        calendarView = new CalendarView(activity);
        // No animation, and the view is scrolled so the stored date is in sight.
        calendarView.setDate(dateMillis, false, true);
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                Calendar c = Calendar.getInstance();
                // Clearing drops the time of day, so a tap stores midnight of that day in the
                // default time zone.
                c.clear();
                c.set(year, month, dayOfMonth);
                dateMillis = c.getTimeInMillis();
                if (listener != null) {
                    // The month stays 0-based as the view gives it, so March arrives as 2.
                    listener.onDateSelected(year, month, dayOfMonth);
                }
            }
        });
        if (layout != null) {
            // Emptying the layout first means a second attach replaces the calendar instead of
            // adding another one.
            layout.removeAllViews();
            layout.addView(calendarView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Before any tap this is the construction time or the last value set, including its time of
     * day.
     */
    public long getDateMillis() {
        return dateMillis;
    }

    public void setDateMillis(long millis) {
        dateMillis = millis;
        if (calendarView != null) {
            calendarView.setDate(millis, false, true);
        }
    }
}
