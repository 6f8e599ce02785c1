/*
 * Registers and removes an inexact, hourly, repeating alarm that broadcasts UPDATE_ACTION to
 * HomeScreenWidget, which then rebuilds the widgets. Both methods build the same PendingIntent
 * (same component, action and request code), so cancel finds the alarm that scheduling created.
 * Scheduling again with that same PendingIntent replaces the existing alarm instead of adding a
 * second one.
 */
package com.obverio.fcview;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

class WidgetAlarmScheduler {

    /**
     * Shared by scheduleUpdates and cancelUpdates, and changing it in only one of them leaves
     * cancel unable to match the scheduled alarm.
     */
    private final int ALARM_REQUEST_CODE = 98745;
    private Context context;

    public WidgetAlarmScheduler(Context context) {
        this.context = context;
    }

    public void scheduleUpdates() {
        // The first trigger is set to minute 10 of the next hour, with seconds kept. At 14:05 the
        // steps give 15:05 and then 15:10, which is 65 minutes away. At 14:59 they give 15:59 and
        // then 15:10, which is 11 minutes away.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, 1);
        calendar.set(Calendar.MINUTE, 10);

        Intent intent = new Intent(context, HomeScreenWidget.class);
        intent.setAction(HomeScreenWidget.UPDATE_ACTION);

        // FLAG_IMMUTABLE exists only from API 23. FLAG_UPDATE_CURRENT keeps reusing the same
        // PendingIntent token instead of creating a new one.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
                PendingIntent.FLAG_UPDATE_CURRENT;

        PendingIntent currentIntent = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE,
                intent, flag);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // With RTC, the alarm does not wake a sleeping device, and the inexact repeat lets the
        // system batch deliveries around each hour.
        alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_HOUR, currentIntent);
    }

    public void cancelUpdates() {
        Intent intent = new Intent(context, HomeScreenWidget.class);
        intent.setAction(HomeScreenWidget.UPDATE_ACTION);

        // Must stay identical to the flags used in scheduleUpdates so the lookup matches.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
                PendingIntent.FLAG_UPDATE_CURRENT;

        PendingIntent cancelIntent = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE,
                intent, flag);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(cancelIntent);
    }

}
