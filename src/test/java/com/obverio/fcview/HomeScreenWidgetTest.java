/*
 * Checks what HomeScreenWidget and WidgetUpdater draw under Robolectric, from preferences and
 * schedules laid down the way the Dart side stores them. Tests write FlutterSharedPreferences keys
 * with pref and a <name>.schedule JSON file with store, built from the today, leg and flying
 * templates. They then place a widget through Start.placeWidget, which binds an id and sends the
 * update broadcast. shown flattens the drawn views into lines of "id: text" for the asserts to
 * search. Later changes are redrawn through WidgetUpdater.updateWidgets, a resize, an alarm or a
 * broadcast, and the same widget id is read again.
 */
package com.obverio.fcview;

import static com.obverio.fcview.example.Start.broadcast;
import static com.obverio.fcview.example.Start.describe;
import static com.obverio.fcview.example.Start.placeWidget;
import static com.obverio.fcview.example.Start.resizeWidget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.obverio.fcView.R;

import io.flutter.util.PathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenWidgetTest {

    /**
     * Read once when the class loads, so every template and expected label in a run refers to the
     * same day; Thursday the 5th, for example, gives DAY_LABEL "THU5".
     */
    static final Calendar NOW = Calendar.getInstance();
    /**
     * Locale.US keeps the day name in English whatever the machine's locale, and the day of month
     * follows with no space, as the widget's legDate is expected to show it.
     */
    static final String DAY_LABEL = new SimpleDateFormat("EEE", Locale.US).format(NOW.getTime()).toUpperCase()
            + NOW.get(Calendar.DATE);

    final Application context = RuntimeEnvironment.getApplication();

    /**
     * Gives one CALENDAR entry for today whose TRIP_INDEX picks a trip in TRIPS. The tests pass 0
     * for the first trip and -1 for a day with no trip, which the widget reports as "No flying
     * today".
     */
    static String today(int tripIndex) {
        return String.format("{\"YEAR\":%d,\"MONTH_NUMBER\":%d,\"DAY_OF_MONTH\":\"%d\",\"TRIP_INDEX\":%d,"
                        + "\"DAY_INDEX\":0,\"WX\":\"sunny\",\"WX_AIRPORT\":\"DEN\",\"HITEMP\":\"-5\",\"LOTEMP\":\"14\","
                        + "\"NEXT_REPORT\":\"THU: 0600\"}", NOW.get(Calendar.YEAR), NOW.get(Calendar.MONTH) + 1,
                NOW.get(Calendar.DATE), tripIndex);
    }

    /**
     * Builds a leg flown today from ORD to DEN, 0630 to 0815. DAY_OF_WEEK is DAY_LABEL without its
     * digits ("THU5" gives "THU"), and the widget is expected to put the day of month back beside
     * it.
     */
    static String leg(String flight, String block, String deadhead) {
        return String.format("{\"DAY_OF_WEEK\":\"%s\",\"DAY_OF_MONTH\":\"%d\",\"FLIGHT_NUMBER\":\"%s\","
                        + "\"CITY_PAIR\":\"ORD-DEN\",\"DEPARTURE_TIME\":\"0630\",\"ARRIVAL_TIME\":\"0815\","
                        + "\"BLOCK\":\"%s\",\"DEADHEAD\":\"%s\"}", DAY_LABEL.replaceAll("[0-9]", ""),
                NOW.get(Calendar.DATE), flight, block, deadhead);
    }

    /** A schedule flying today's legs, with a layover at the Airport Inn. */
    static String flying(String... legs) {
        // Builds one trip that is not an activity, with a single day reporting at 0530. Its hotel
        // phone "(555) 123-4567" also names the photo file and is what the call button dials.
        return "{\"CALENDAR\":[" + today(0) + "],\"TRIPS\":[{\"IS_ACTIVITY\":\"NO\",\"DAYS\":[{"
                + "\"REPORT_TIME\":\"0530\",\"HOTEL_NAME\":\"Airport Inn\",\"HOTEL_PHONE\":\"(555) 123-4567\","
                + "\"LEGS\":[" + String.join(",", legs) + "]}]}]}";
    }

    /**
     * Stores only strings, under the flutter.flightcrewview_ prefix that the widget reads. commit
     * writes at once, so the next draw sees the value.
     */
    void pref(String name, String value) {
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.flightcrewview_" + name, value).commit();
    }

    /** Stores the schedules as the Dart side does, under the given file name. */
    void store(String fileName, String... schedules) throws Exception {
        // Uses the same folder and name that Start.scheduleFile resolves, so "alice" matches the
        // username and "friend_bob" matches the default friend.
        File file = new File(PathUtils.getDataDirectory(context), fileName + ".schedule");
        Files.writeString(file.toPath(), "{\"Schedules\":[" + String.join(",", schedules) + "]}");
    }

    String shown(int widgetId) {
        // Removing the indent lets an assert match consecutive rows such as
        // "singleFlightRow\nlegDate: ..." however deeply the layout nests them. A view that is not
        // VISIBLE gives no line, so assertFalse on a name checks that it is hidden.
        return describe(shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId), "").replaceAll("(?m)^ +", "");
    }

    @Test
    public void placedWidgetShowsTodaysSchedule() throws Exception {
        pref("username", "alice");
        store("alice", flying(leg("1234", "0245", ""), leg("88", "0000", "DH")));
        // The name is the hotel phone's digits, 5551234567, followed by .fcvImage. Any small PNG
        // will do, because the asserts only check that hotelImage is visible.
        File photo = new File(PathUtils.getDataDirectory(context), "widgetImages/5551234567.fcvImage");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        String shown = shown(placeWidget(context, 300, 400));

        String date = new SimpleDateFormat("EEE MMM d").format(NOW.getTime());
        assertTrue(shown, shown.contains("largeDateHeader: " + date + "\n"));
        assertTrue(shown, shown.contains("reportTime: REPORT: 0530\n"));
        assertTrue(shown, shown.contains("singleFlightRow\nlegDate: " + DAY_LABEL + "\nflightNumber: 1234\n"
                + "cityPair: ORD-DEN\ndepTime: 0630\ntimeSeparatorDash: -\narrTime: 0815\ndeadheadLayout\n"));
        // A block of 0000 greys the row.
        assertTrue(shown, shown.contains("singleFlightRow [#FF888888]\nlegDate: " + DAY_LABEL + "\nflightNumber: 88\n"));
        assertTrue(shown, shown.contains("deadhead: DH\n"));
        // NEXT_REPORT "THU: 0600" is shown without its colon.
        assertTrue(shown, shown.contains("activityInfo: THU 0600\n"));
        assertTrue(shown, shown.contains("hotelName: Airport Inn\ncallHotelButton: Call\n"));
        assertTrue(shown, shown.contains("hotelImage\n"));
    }

    @Test
    public void twelveHourTimesFromTheDefaultFriendsSchedule() throws Exception {
        pref("default_friend_flica_username", "bob");
        pref("time_format", "hour_12");
        store("friend_bob", flying(leg("1234", "0245", "")));

        String shown = shown(placeWidget(context, 300, 400));

        // In hour_12 format, 0530 becomes 530a: the leading zero is dropped and "a" marks the
        // morning.
        assertTrue(shown, shown.contains("reportTime: REPORT: 530a\n"));
        assertTrue(shown, shown.contains("depTime: 630a\n"));
        assertTrue(shown, shown.contains("activityInfo: THU 600a\n"));
        // No leg deadheads, so the column is hidden.
        assertFalse(shown, shown.contains("deadheadLayout"));
    }

    @Test
    public void legsRepeatedAcrossSchedulesAreShownOnce() throws Exception {
        pref("username", "alice");
        String dayOff = "{\"CALENDAR\":[" + today(-1) + "],\"TRIPS\":[]}";
        // Leg 1234 appears in both the first and the third schedule and must be drawn once. Leg 88
        // from the third schedule and the day-off message from the second must still show.
        store("alice", flying(leg("1234", "0245", "")), dayOff, flying(leg("1234", "0245", ""), leg("88", "0245", "")));

        String shown = shown(placeWidget(context, 300, 400));

        // Splitting with limit -1 keeps trailing empty parts, so the number of pieces minus one is
        // the number of occurrences.
        assertEquals(shown, 1, shown.split("flightNumber: 1234\n", -1).length - 1);
        assertTrue(shown, shown.contains("flightNumber: 88\n"));
        assertTrue(shown, shown.contains("activityInfo: No flying today\n"));
    }

    @Test
    public void messageRows() throws Exception {
        // The widget is placed before any username or schedule is stored.
        int widgetId = placeWidget(context, 300, 400);
        assertTrue(shown(widgetId).contains("activityInfo: No Schedule Found: 876\n"));

        pref("username", "alice");
        new WidgetUpdater(context).updateWidgets();
        // The number after "No Schedule Found" differs between having no username and having a
        // username with no file, and these asserts tell the two cases apart by it.
        assertTrue(shown(widgetId).contains("activityInfo: No Schedule Found: 845\n"));

        // An activity trip has no legs; its number, start and end are drawn as one message row,
        // with no report bar.
        store("alice", "{\"CALENDAR\":[" + today(0) + "],\"TRIPS\":[{\"IS_ACTIVITY\":\"YES\",\"TRIP_NUMBER\":\"T123\","
                + "\"START_DAY\":\"MON\",\"BASE_REPORT\":\"0800\",\"END_DAY\":\"TUE\",\"BASE_END\":\"1700\"}]}");
        new WidgetUpdater(context).updateWidgets();
        String shown = shown(widgetId);
        // describe prints a line break as " / ", so the row's text is "T123" and "MON 0800 - TUE
        // 1700" on two lines.
        assertTrue(shown, shown.contains("activityInfo: T123 / MON 0800 - TUE 1700\n"));
        assertFalse(shown, shown.contains("reportBar"));

        store("alice", "{\"CALENDAR\":[" + today(-1) + "],\"TRIPS\":[]}");
        new WidgetUpdater(context).updateWidgets();
        assertTrue(shown(widgetId).contains("activityInfo: No flying today\n"));
    }

    @Test
    public void layoverTemperatureBelowZero() throws Exception {
        pref("username", "alice");
        store("alice", flying(leg("1234", "0245", "")));
        int widgetId = placeWidget(context, 300, 400);
        assertTrue(shown(widgetId).contains("layoverWeather: DEN / -5°/14°\n"));

        pref("temperature_units", "Celsius");
        new WidgetUpdater(context).updateWidgets();
        // With Celsius set, (-5 - 32) × 5 / 9 = -20.6 is shown as -20 and (14 - 32) × 5 / 9 = -10,
        // so the fraction is dropped toward zero rather than rounded.
        assertTrue(shown(widgetId).contains("layoverWeather: DEN / -20°/-10°\n"));
    }

    @Test
    public void resizingRedrawsForTheNewSize() throws Exception {
        pref("username", "alice");
        store("alice", flying(leg("1234", "0245", "")));
        // At 120 dp high the hotel row is left out. resizeWidget sends OPTIONS_CHANGED with the
        // new size, and the redraw must add the row back.
        int widgetId = placeWidget(context, 300, 120);
        assertFalse(shown(widgetId).contains("callHotelButton"));

        resizeWidget(context, widgetId, 300, 400);

        assertTrue(shown(widgetId).contains("callHotelButton"));
    }

    /**
     * Only the hour of day and the minute are compared, so crossing midnight (now 23:40, next
     * alarm 00:10) still passes.
     */
    static void assertTenPastTheNextHour(ShadowAlarmManager.ScheduledAlarm alarm) {
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.HOUR, 1);
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(expected.get(Calendar.HOUR_OF_DAY), next.get(Calendar.HOUR_OF_DAY));
        assertEquals(10, next.get(Calendar.MINUTE));
    }

    @Test
    public void hourlyRefresh() throws Exception {
        pref("username", "alice");
        store("alice", flying(leg("1234", "0245", "")));
        int widgetId = placeWidget(context, 300, 400);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Placing the widget must schedule exactly one alarm, and it must repeat every hour.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertTenPastTheNextHour(alarm);
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());

        // The schedule changes on disk with no update call, so only the redraw from the alarm can
        // make 999 appear.
        store("alice", flying(leg("999", "0245", "")));
        alarms.fireAlarm(alarm);
        // Runs the work that the fired alarm queued on the main looper before the view is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(widgetId).contains("flightNumber: 999\n"));
        // The redraw moves the alarm to ten past the next hour, in place of the one that fired.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTenPastTheNextHour(alarms.getScheduledAlarms().get(0));

        // Android sends DISABLED when the last widget is removed, and it must cancel the alarm.
        broadcast(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void tapsDialTheHotelAndOpenTheApp() throws Exception {
        pref("username", "alice");
        store("alice", flying(leg("1234", "0245", "")));
        View widget = shadowOf(AppWidgetManager.getInstance(context))
                .getViewFor(placeWidget(context, 300, 400));

        // performClick fires the PendingIntent set on the button, which Robolectric records as a
        // started activity.
        widget.findViewById(R.id.callHotelButton).performClick();
        Intent dial = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The phone number goes into the tel: URI exactly as stored, with its punctuation and
        // space.
        assertEquals("tel:(555) 123-4567", dial.getDataString());

        widget.findViewById(R.id.widget_open_app).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }
}
