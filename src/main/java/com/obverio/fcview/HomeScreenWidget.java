/*
 * Connects the system's home-screen widget events to the updater and the alarm scheduler. When the
 * first widget instance is added, repeating alarm broadcasts are started, and when the last one is
 * removed they are cancelled. Each option change, each update request and each alarm broadcast
 * carrying UPDATE_ACTION rebuilds all widgets through WidgetUpdater.
 */
package com.obverio.fcview;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Implementation of App Widget functionality.
 */
public class HomeScreenWidget extends AppWidgetProvider {

    /**
     * Must match the action that WidgetAlarmScheduler puts on its alarm intent, or onReceive
     * ignores the alarm.
     */
    public static String UPDATE_ACTION = "com.obverio.fcview.widget.fcv_widget_updater";

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        new WidgetUpdater(context).updateWidgets();
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        new WidgetAlarmScheduler(context.getApplicationContext()).cancelUpdates();
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        new WidgetAlarmScheduler(context.getApplicationContext()).scheduleUpdates();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget broadcasts to the hooks above, and only the custom
        // action triggers a rebuild here.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (action.equals(UPDATE_ACTION)) {
            new WidgetUpdater(context).updateWidgets();
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Rebuilds every instance found by WidgetUpdater, not only the ids passed in.
        new WidgetUpdater(context).updateWidgets();
    }

}
