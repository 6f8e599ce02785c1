/*
 * Renders every placed instance of HomeScreenWidget from one WidgetScheduleLoader's data. Each
 * widget gets a date header, weather, report time, one row per flight leg or activity message, a
 * next-report row, and the hotel name with a dial button and an optional photo. Text sizes come
 * from each widget's reported height and width and from the number of rows to show, so the row
 * count is settled before any view is built. After pushing the views, it reschedules the hourly
 * alarm if at least one widget was updated. It is called by the widget provider, including on its
 * alarm broadcast, and by MainActivity's method channel.
 */
package com.obverio.fcview;

import static android.util.TypedValue.COMPLEX_UNIT_DIP;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.obverio.fcView.R;

public class WidgetUpdater {

    Context context;

    public WidgetUpdater(Context context) {
        this.context = context;
    }

    public boolean updateWidgets() {
        ComponentName homeScreenWidget = new ComponentName(context, HomeScreenWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Returns an empty array when no widget is placed, in which case nothing is rendered and
        // no alarm is rescheduled.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(homeScreenWidget);

        boolean updated = false;

        // There may be multiple home screen widgets installed -- handle each one
        for (int appWidgetId : appWidgetIds) {
            // Construct the RemoteViews object
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.home_screen_widget);

            // Update the look of the widget based on its size
            Bundle widgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);

            // Both values are in dp: the maximum height and the minimum width of the widget's
            // reported size range.
            int height = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            int width = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);

            // Above 141 dp the layout keeps the hotel photo and the call button, and at or below
            // it they are hidden.
            boolean tall = height > 141;

            WidgetScheduleLoader scheduleLoader = new WidgetScheduleLoader(context);

            // Counts one header row plus one row per leg, plus one more for each message leg. For
            // example, three legs with one message give 1 + 3 + 1 = 5. Legs whose isMessage is
            // null are counted here but skipped when drawing.
            int rowCount = 0;
            if (scheduleLoader.legs != null) {
                rowCount = 1 + scheduleLoader.legs.size();
                for (int i = 0; i < scheduleLoader.legs.size(); i++) {
                    if (Boolean.TRUE.equals(scheduleLoader.legs.get(i).isMessage)) {
                        rowCount++;
                    }
                }
            }

            int baseLayoutMargin = 5;
            if (tall) {
                if (scheduleLoader.showHotelPhoto) {
                    // The photo takes up the height of four text rows.
                    rowCount += 4;
                }
                if (scheduleLoader.hotelPhone != null) {
                    // The margin grows with the row count. With 9 rows it becomes 5 + 9 + 8 = 22.
                    baseLayoutMargin += rowCount + 8;
                }
            } else {
                // Short widgets drop one row, and the clamp keeps the count from going negative.
                rowCount--;
                rowCount = Math.max(0, rowCount);
            }

            if (scheduleLoader.reportHeader == null || scheduleLoader.reportHeader.isEmpty()) {
                // Without a report header the report bar is hidden, so one row is removed. The
                // clamp keeps rowCount at zero or above, so the divisors below are at least 18.
                rowCount--;
                rowCount = Math.max(0, rowCount);
            }

            // Set sizes according to number of rows and size of widget
            final int reservedVerticalLines = 18;
            final int textToSeparatorWeightMod = 5;

            // subtract from the height for the space taken up by widget items with fixed height: horiz lines, buttons
            int smallTextSize = (height * textToSeparatorWeightMod - (baseLayoutMargin * 2) * textToSeparatorWeightMod) / (rowCount * textToSeparatorWeightMod + reservedVerticalLines);
            int largeTextSize = (height * 6 - baseLayoutMargin * 2 * 6) / (rowCount * textToSeparatorWeightMod + reservedVerticalLines);

            // set flight and hotel name sizes according to width of widget
            int minWidth = 290;
            // Sizes scale linearly with width against a 290 dp reference. At 290 dp they are 16
            // and 26, and at 200 dp they are 3200/290 = 11 and 5200/290 = 17.
            int smallTextSizeW = 16 * width / minWidth;
            int largeTextSizeW = 26 * width / minWidth;

            // Each size is the smaller of its height-based and width-based values, capped at 22
            // and 26. In the 200 dp-high, 290 dp-wide example, this gives small = 16 and large =
            // 26.
            smallTextSize = Math.min(Math.min(24, smallTextSizeW), Math.min(22, smallTextSize));
            largeTextSize = Math.min(Math.min(28, largeTextSizeW), Math.min(26, largeTextSize));

            // Half of large, for example 13 when large is 26. It is used for the weather text.
            int smallestTextSize = largeTextSize / 2;

            // The padding scales with the large text, for example 26 × 15 / 24 = 16.
            int callButtonPadding = largeTextSize * 15 / 24;
            remoteViews.setViewPadding(R.id.callHotelButton, 0, callButtonPadding, 0, callButtonPadding);

            remoteViews.setTextViewTextSize(R.id.hotelName, COMPLEX_UNIT_DIP, largeTextSize);

            // Remove any views that have been added previously
            remoteViews.removeAllViews(R.id.flightRows);
            remoteViews.removeAllViews(R.id.dateHeader);

            RemoteViews newView;
            int viewId;
            String dateText = scheduleLoader.today != null && !scheduleLoader.today.isEmpty() ? scheduleLoader.today : "";

            // The date layout depends on the size, for example large at 26 and small at 17. Either
            // layout gets largeTextSize.
            if (largeTextSize > 20) {
                newView = new RemoteViews(context.getPackageName(), R.layout.large_date);
                viewId = R.id.largeDateHeader;
                newView.setTextViewText(R.id.largeDateHeader, dateText);
            } else {
                newView = new RemoteViews(context.getPackageName(), R.layout.small_date);
                viewId = R.id.smallDateHeader;
                newView.setTextViewText(R.id.smallDateHeader, dateText);
            }
            newView.setTextViewTextSize(viewId, COMPLEX_UNIT_DIP, largeTextSize);
            remoteViews.addView(R.id.dateHeader, newView);

            remoteViews.setTextViewText(R.id.layoverWeather, scheduleLoader.temperatureText);
            if (scheduleLoader.weather != null) {
                // weather holds a drawable resource name, which getIdentifier resolves at run
                // time.
                remoteViews.setImageViewResource(R.id.layoverWeatherImage,
                        context.getResources().getIdentifier(scheduleLoader.weather, "drawable",
                                context.getPackageName()));
            }
            remoteViews.setTextViewTextSize(R.id.layoverWeather, COMPLEX_UNIT_DIP, smallestTextSize);

            // Without a header, a separator becomes the first child of flightRows, because every
            // leg row is added after it.
            if (scheduleLoader.reportHeader != null && !scheduleLoader.reportHeader.isEmpty()) {
                remoteViews.setTextViewText(R.id.reportTime, scheduleLoader.reportHeader);
                remoteViews.setViewVisibility(R.id.reportBar, VISIBLE);
            } else {
                remoteViews.setTextViewText(R.id.reportTime, "");
                remoteViews.setViewVisibility(R.id.reportBar, GONE);
                remoteViews.addView(R.id.flightRows, new RemoteViews(context.getPackageName(), R.layout.widget_line_separator));
            }
            remoteViews.setTextViewTextSize(R.id.reportTime, COMPLEX_UNIT_DIP, smallTextSize);

            // Set up flight rows
            if (scheduleLoader.legs != null && scheduleLoader.legs.size() > 0) {
                for (int i = 0; i < scheduleLoader.legs.size(); i++) {
                    FlightLeg leg = scheduleLoader.legs.get(i);
                    if (leg.isMessage == null) {
                        continue;
                    }

                    if (leg.isMessage) { // Activity
                        RemoteViews rowViews = new RemoteViews(context.getPackageName(), R.layout.widget_activity_row);
                        rowViews.setTextViewText(R.id.activityInfo, leg.message);
                        rowViews.setTextViewTextSize(R.id.activityInfo, COMPLEX_UNIT_DIP, smallTextSize);
                        remoteViews.addView(R.id.flightRows, rowViews);

                        // Add separator
                        if (i < scheduleLoader.legs.size()) {
                            remoteViews.addView(R.id.flightRows, new RemoteViews(context.getPackageName(), R.layout.widget_line_separator));
                        }
                    } else { // Flight leg
                        RemoteViews rowViews = new RemoteViews(context.getPackageName(), R.layout.widget_flight_row);
                        rowViews.setTextViewText(R.id.flightNumber, leg.flightNumber);
                        rowViews.setTextViewTextSize(R.id.flightNumber, COMPLEX_UNIT_DIP, smallTextSize);

                        rowViews.setTextViewText(R.id.cityPair, leg.cityPair);
                        rowViews.setTextViewTextSize(R.id.cityPair, COMPLEX_UNIT_DIP, smallTextSize);

                        rowViews.setTextViewText(R.id.depTime, leg.departure);
                        rowViews.setTextViewTextSize(R.id.depTime, COMPLEX_UNIT_DIP, smallTextSize);

                        rowViews.setTextViewText(R.id.arrTime, leg.arrival);
                        rowViews.setTextViewTextSize(R.id.arrTime, COMPLEX_UNIT_DIP, smallTextSize);

                        rowViews.setTextViewText(R.id.legDate, leg.dayLabel);
                        rowViews.setTextViewTextSize(R.id.legDate, COMPLEX_UNIT_DIP, smallTextSize);

                        rowViews.setTextViewText(R.id.deadhead, leg.deadhead);
                        rowViews.setTextViewTextSize(R.id.deadhead, COMPLEX_UNIT_DIP, smallTextSize);

                        rowViews.setTextViewTextSize(R.id.timeSeparatorDash, COMPLEX_UNIT_DIP, smallTextSize);

                        // Gray background for legs with code "0000"
                        if (leg.block != null && leg.block.equals("0000")) {
                            rowViews.setInt(R.id.singleFlightRow, "setBackgroundColor", Color.GRAY);
                        }

                        // Remove deadhead indicator if there is no deadhead
                        if (!scheduleLoader.hasDeadhead) {
                            rowViews.setViewVisibility(R.id.deadheadLayout, GONE);
                        }

                        remoteViews.addView(R.id.flightRows, rowViews);

                        // Add separator
                        if (i < scheduleLoader.legs.size()) {
                            remoteViews.addView(R.id.flightRows, new RemoteViews(context.getPackageName(), R.layout.widget_line_separator));
                        }
                    }

                }
            }

            // Set up row reminding of next report
            RemoteViews rowViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_activity_row);
            // This row is always appended, even when there are no legs.
            rowViews.setTextViewText(R.id.activityInfo, scheduleLoader.nextReport);
            rowViews.setTextViewTextSize(R.id.activityInfo, COMPLEX_UNIT_DIP, smallTextSize);
            remoteViews.addView(R.id.flightRows, rowViews);

            // Set up hotel name and phone call button
            remoteViews.setTextViewText(R.id.hotelName, scheduleLoader.hotelName);

            remoteViews.setTextViewTextSize(R.id.hotelName, COMPLEX_UNIT_DIP, smallTextSize);
            // Hotel views appear only when a phone number exists, and without one the hotel name
            // is hidden as well.
            if (scheduleLoader.hotelPhone != null && !scheduleLoader.hotelPhone.isEmpty()) {
                remoteViews.setViewVisibility(R.id.callHotelButton, VISIBLE);
                remoteViews.setViewVisibility(R.id.hotelName, VISIBLE);
                // ACTION_DIAL with a tel: URI opens the dialer with the number filled in, without
                // placing the call.
                String phoneNumber = "tel:" + scheduleLoader.hotelPhone;
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(phoneNumber));

                int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        PendingIntent.FLAG_IMMUTABLE :
                        0;
                // Request code 0 is also used for the open-app intent, but the two intents differ
                // in action, data and component, so they stay separate PendingIntents.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flag);
                remoteViews.setOnClickPendingIntent(R.id.callHotelButton, pendingIntent);

                if (!scheduleLoader.showHotelPhoto) {
                    remoteViews.setViewVisibility(R.id.hotelImage, GONE);
                    remoteViews.setViewVisibility(R.id.hotelImageTint, GONE);
                } else {
                    remoteViews.setViewVisibility(R.id.hotelImage, VISIBLE);
                    remoteViews.setViewVisibility(R.id.hotelImageTint, VISIBLE);
                    remoteViews.setImageViewBitmap(R.id.hotelImage, scheduleLoader.hotelPhoto);
                }
            } else {
                remoteViews.setViewVisibility(R.id.callHotelButton, GONE);
                remoteViews.setViewVisibility(R.id.hotelImage, GONE);
                remoteViews.setViewVisibility(R.id.hotelImageTint, GONE);
                remoteViews.setViewVisibility(R.id.hotelName, GONE);
            }

            // Hide hotel call button and hotel image on small widgets
            if (!tall) {
                remoteViews.setViewVisibility(R.id.callHotelButton, GONE);
                remoteViews.setViewVisibility(R.id.hotelImage, GONE);
                remoteViews.setViewVisibility(R.id.hotelImageTint, GONE);
            }

            // Create an intent to open the app
            Intent appIntent = new Intent(context, MainActivity.class);

            int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                    PendingIntent.FLAG_IMMUTABLE :
                    0;
            // Tapping the widget_open_app view launches MainActivity.
            PendingIntent appPendingIntent = PendingIntent.getActivity(context, 0, appIntent, flag);
            remoteViews.setOnClickPendingIntent(R.id.widget_open_app, appPendingIntent);

            // Update the widget
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

            // This is reached only when at least one widget id was processed.
            updated = true;
        }

        // This uses the same PendingIntent as onEnabled, so it replaces the existing alarm and
        // moves the next trigger to minute 10 of the following hour.
        if (updated) {
            // Schedule the next background update
            new WidgetAlarmScheduler(context).scheduleUpdates();
        }

        return true;
    }

}
