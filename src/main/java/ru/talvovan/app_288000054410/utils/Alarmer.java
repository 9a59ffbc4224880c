package ru.talvovan.app_288000054410.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.db.DatabaseHelper;
import app.ui.LogUtils;
import ru.talvovan.app_288000054410.ApplicationCustom;

/**
 * Keeps one alarm set, for the earliest reminder still to fire.
 */
public class Alarmer {

    public static final String ACTION = "ru.talvovan.app_288000054410.REMINDER";

    public static long schedule() {
        Context context = ApplicationCustom.getAppContext();
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ACTION).setPackage(context.getPackageName());
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long next = DatabaseHelper.nextReminderTime(System.currentTimeMillis());
        if (next > 0) {
            manager.set(AlarmManager.RTC_WAKEUP, next, pending);
        } else {
            manager.cancel(pending);
        }
        LogUtils.debug("ALARMER", "next reminder at " + next);
        return next;
    }
}
