package ru.talvovan.app_288000054410.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the reminder alarm Alarmer sets and has the due reminders shown. */
public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && Alarmer.ACTION.equals(intent.getAction())) {
            Alarmer.fire(context);
        }
    }
}
