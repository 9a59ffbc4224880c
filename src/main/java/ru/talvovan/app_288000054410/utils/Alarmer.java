package ru.talvovan.app_288000054410.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;

import app.core.ElementTypes;
import app.db.DatabaseHelper;
import app.storage.ElementStorage;
import app.ui.LogUtils;
import app.ui.ReminderRules;
import app.util.StringUtils;
import controllers.ApplicationSettingsController;
import logging.Logger;
import model.ElementCodec;
import ru.talvovan.app_288000054410.ApplicationCustom;

/**
 * Keeps one alarm set, for the earliest reminder still to fire. The reminders to fire are kept as
 * rows of the table tasks (key "mark=ser:num", kind "mark" for the marks' one-time and periodic
 * reminders; key "user=id", kind "reminder" for the reminders set on users), made again from the
 * marks and the users' reminders on each schedule. When the alarm goes off (ReminderReceiver),
 * each due task shows a notification; a periodic one moves on to its next moment.
 */
public class Alarmer {

    public static final String ACTION = "ru.talvovan.app_288000054410.REMINDER";
    public static final String CHANNEL = "reminders";
    /** The channel used in the silent hours of the app settings: no sound. */
    static final String CHANNEL_SILENT = "reminders_silent";

    public static long schedule() {
        Context context = ApplicationCustom.getAppContext();
        syncTasks();
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ReminderReceiver.class).setAction(ACTION);
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long now = System.currentTimeMillis();
        long next = DatabaseHelper.nextReminderTime(now);
        Cursor c = DatabaseHelper.rawQuery("SELECT MIN(fire_time) FROM tasks WHERE active = 1 AND fire_time > 0");
        try {
            if (c.moveToFirst() && !c.isNull(0)) {
                long task = c.getLong(0) * 1000L;
                next = next > 0 ? Math.min(next, task) : task;
            }
        } finally {
            c.close();
        }
        if (next > 0) {
            manager.set(AlarmManager.RTC_WAKEUP, Math.max(next, now), pending);
        } else {
            manager.cancel(pending);
        }
        LogUtils.debug("ALARMER", "next reminder at " + next);
        return next;
    }

    /** The tasks of the marks' and the users' reminders as the store now holds them. */
    static void syncTasks() {
        long nowMillis = System.currentTimeMillis();
        HashSet<String> keys = new HashSet<String>();
        Cursor c = DatabaseHelper.rawQuery("SELECT ser, num, el_type, el_id, remind_time, remind_tag, text FROM marks "
                + "WHERE state >= 0 AND (remind_time > 0 OR IFNULL(remind_tag, '') <> '')");
        try {
            while (c.moveToNext()) {
                String key = "mark=" + c.getInt(0) + ":" + c.getInt(1);
                String rule = c.isNull(5) ? "" : c.getString(5);
                long fire = c.getLong(4);
                if (fire <= 0) {
                    long millis = ReminderRules.nextReminderMillis(rule, nowMillis);
                    fire = millis > 0 ? millis / 1000 : 0;
                }
                keys.add(key);
                putTask(key, "mark", ElementCodec.encode(c.getInt(2), c.getInt(3)), fire, rule, c.getString(6));
            }
        } finally {
            c.close();
        }
        ElementStorage.Entry reminders = ElementStorage.forType(ElementTypes.typeId(3, 36));
        for (Map.Entry<String, String> e : reminders.all().entrySet()) {
            if (e.getKey().startsWith("xmsg")) {
                continue;
            }
            long fire = StringUtils.parseLong(e.getValue(), 0);
            if (fire > 0) {
                String key = "user=" + e.getKey();
                keys.add(key);
                String target = e.getKey().contains(":") ? e.getKey() : ElementCodec.encode(ElementCodec.TYPE_USER,
                        StringUtils.parseInt(e.getKey(), 0));
                putTask(key, "reminder", target, fire, "", StringUtils.unescape(reminders.get("xmsg" + e.getKey(), "")));
            }
        }
        Cursor all = DatabaseHelper.rawQuery("SELECT _id, key FROM tasks WHERE kind IN ('mark', 'reminder')");
        try {
            while (all.moveToNext()) {
                if (!keys.contains(all.getString(1))) {
                    DatabaseHelper.db().delete("tasks", "_id = ?", new String[] {all.getString(0)});
                }
            }
        } finally {
            all.close();
        }
    }

    /** Writes a task; a changed moment makes it active again, an unchanged one keeps its state. */
    private static void putTask(String key, String kind, String title, long fire, String rule, String text) {
        SQLiteDatabase db = DatabaseHelper.db();
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("rule", rule);
        v.put("text", text);
        Cursor c = DatabaseHelper.rawQuery("SELECT _id, fire_time FROM tasks WHERE key = ? AND kind = ?", key, kind);
        try {
            if (c.moveToFirst()) {
                if (c.getLong(1) != fire) {
                    v.put("fire_time", fire);
                    v.put("active", fire > 0 ? 1 : 0);
                }
                db.update("tasks", v, "_id = ?", new String[] {c.getString(0)});
                return;
            }
        } finally {
            c.close();
        }
        v.put("key", key);
        v.put("kind", kind);
        v.put("fire_time", fire);
        v.put("active", fire > 0 ? 1 : 0);
        db.insert("tasks", null, v);
    }

    /**
     * Shows the notifications of the due tasks, moves periodic ones on, tells the open screens
     * (message 65: the lists and the alarms strips) and sets the next alarm.
     */
    public static int fire(Context context) {
        long now = System.currentTimeMillis();
        int shown = 0;
        Cursor c = DatabaseHelper.rawQuery("SELECT _id, key, kind, title, fire_time, rule, text FROM tasks "
                + "WHERE active = 1 AND fire_time > 0 AND fire_time <= ?", String.valueOf(now / 1000));
        try {
            while (c.moveToNext()) {
                notify(context, c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(6));
                shown++;
                long next = ReminderRules.nextReminderMillis(c.getString(5), now + 1000);
                ContentValues v = new ContentValues();
                v.put("fire_time", next > 0 ? next / 1000 : c.getLong(4));
                v.put("active", next > 0 ? 1 : 0);
                DatabaseHelper.db().update("tasks", v, "_id = ?", new String[] {c.getString(0)});
            }
        } finally {
            c.close();
        }
        if (shown > 0) {
            app.ui.MessageActions.send(65);
        }
        schedule();
        return shown;
    }

    /** The page of the element (a user's or another's) on its marks tab, opening the first reminder. */
    private static Intent marksTabIntent(Context context, int type, int id) {
        boolean user = type == ElementCodec.TYPE_USER;
        Intent intent = new Intent(context, user ? ru.talvovan.app_288000054410.OtherUserActivity.class : ru.talvovan.app_288000054410.OneElementActivity.class);
        intent.putExtra("bundle_param_element", ElementCodec.encode(type, id));
        intent.putExtra(user ? "user_activity" : "one_element_start_fragment", context.getString(user
                ? ru.talvovan.app_288000054410.R.string.action_marks_with_user : ru.talvovan.app_288000054410.R.string.action_element_marks));
        intent.putExtra("marks_try_open_reminder", "true");
        return intent;
    }

    /**
     * The notification of a task, tagged "minitel=KEY,objid=KIND,objtype=TYPE:ID" (the form the
     * marks list looks for); a tap opens the element's marks or the user's page.
     */
    private static void notify(Context context, int id, String key, String kind, String target, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean silent = ApplicationSettingsController.isSilentNow(Calendar.getInstance());
        String channel = silent ? CHANNEL_SILENT : CHANNEL;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(channel, silent ? "Напоминания без звука" : "Напоминания",
                    silent ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_HIGH));
        }
        Logger.ElementKey element = ElementCodec.parseKey(target);
        Intent open = element == null ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : marksTabIntent(context, element.first, element.second);
        PendingIntent tap = open == null ? null : PendingIntent.getActivity(context, id,
                open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, channel)
                : new Notification.Builder(context).setDefaults(silent ? 0 : Notification.DEFAULT_ALL);
        builder.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("Напоминание")
                .setContentText(text == null || text.length() == 0 ? "Пометка" : text)
                .setAutoCancel(true);
        if (tap != null) {
            builder.setContentIntent(tap);
        }
        manager.notify("minitel=" + key + ",objid=" + kind + ",objtype=" + target, id, builder.build());
    }
}
