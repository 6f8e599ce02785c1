/*
 * Drives MainActivity's method channel as the Dart side would, through Start.send and the stub
 * messenger. Each test checks the reply and the widgets it redraws or the activity it starts.
 * JUnit makes a new instance for each test, so each test also gets a newly built activity.
 */
package com.obverio.fcview;

import static com.obverio.fcview.example.Start.installClockApp;
import static com.obverio.fcview.example.Start.placeWidget;
import static com.obverio.fcview.example.Start.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.provider.AlarmClock;
import android.widget.TextView;

import com.obverio.fcView.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    final Application context = RuntimeEnvironment.getApplication();
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * Returns the text of the activityInfo view, where message rows such as "No Schedule Found"
     * appear.
     */
    String firstRow(int widgetId) {
        return ((TextView) shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId)
                .findViewById(R.id.activityInfo)).getText().toString();
    }

    @Test
    public void updateHomescreenWidgetRedrawsEveryWidget() {
        // Both widgets are drawn before any username exists, so a changed text afterwards shows
        // that the call redrew each of them.
        int first = placeWidget(context, 300, 400);
        int second = placeWidget(context, 200, 120);
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.flightcrewview_username", "alice").commit();

        // The stub messenger calls the handler inline, so the reply is complete by the time send
        // returns.
        assertEquals("success: Success", send(activity, "updateHomescreenWidget", Map.of()));

        assertEquals("No Schedule Found: 845", firstRow(first));
        assertEquals("No Schedule Found: 845", firstRow(second));
    }

    @Test
    public void setAlarmClockOpensTheClockApp() throws Exception {
        Map<String, Object> sixThirty = Map.of("hours", 6, "minutes", 30);
        // With no app handling ACTION_SET_ALARM, the call must fail and start nothing.
        assertEquals("error ALARM_ERROR: There was an error setting the alarm clock.",
                send(activity, "setAlarmClock", sixThirty));
        assertNull(shadowOf(activity).getNextStartedActivity());

        installClockApp(context);
        assertEquals("success: Success", send(activity, "setAlarmClock", sixThirty));

        Intent alarm = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
        assertEquals("Go to work", alarm.getStringExtra(AlarmClock.EXTRA_MESSAGE));
        assertEquals(6, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(30, alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        // A handler is registered on the channel, so this reply comes from MainActivity turning
        // away a method it does not handle, not from the messenger.
        assertEquals("not implemented", send(activity, "openCalendar", Map.of()));
    }
}
