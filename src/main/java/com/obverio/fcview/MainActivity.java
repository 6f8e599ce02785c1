/*
 * A Flutter host activity that exposes one method channel, which the Dart side uses to refresh the
 * home-screen widgets or to open the system alarm clock preset to a time. configureFlutterEngine
 * registers the plugins and then routes every channel call to handleMethodCall. That method maps
 * each method name to a native action and answers with success, an error code, or notImplemented.
 */
package com.obverio.fcview;

import android.content.Intent;
import android.provider.AlarmClock;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainActivity extends FlutterFragmentActivity {

    public static final String CHANNEL = "com.obverio.fcview/fcviewMethods";

    /**
     * Every branch answers the Result exactly once, so the Dart caller's future always completes.
     */
    private void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("updateHomescreenWidget")) {
            WidgetUpdater widgetUpdater = new WidgetUpdater(this);
            if (widgetUpdater.updateWidgets()) {
                result.success("Success");
            } else {
                result.error( "WIDGET_ERROR", "There was an error updating the widgets.", null);
            }
        } else if (call.method.equals("setAlarmClock")) {
            // These are boxed Integers that are unboxed when passed to setAlarmClock's int
            // parameters, so the call must supply both "hours" and "minutes".
            Integer hour = call.argument("hours");
            Integer minutes = call.argument("minutes");
            if (setAlarmClock(hour, minutes)) {
                result.success("Success");
            } else {
                result.error("ALARM_ERROR", "There was an error setting the alarm clock.", null);
            }
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);

        // The channel name must be identical on the Dart side, or calls never arrive here.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL)
                .setMethodCallHandler(
                        (call, result) -> {
                            handleMethodCall(call, result);
                        }
                );
    }

    public boolean setAlarmClock(int hours, int minutes) {
        // The intent carries a fixed label and the requested time, and the clock app that receives
        // it decides how to present the alarm.
        Intent alarmIntent = new Intent(AlarmClock.ACTION_SET_ALARM)
                .putExtra(AlarmClock.EXTRA_MESSAGE, "Go to work")
                .putExtra(AlarmClock.EXTRA_HOUR, hours)
                .putExtra(AlarmClock.EXTRA_MINUTES, minutes);

        // resolveActivity returns null when no installed app handles ACTION_SET_ALARM, and
        // returning false then reports ALARM_ERROR instead of calling startActivity with nothing
        // to receive it.
        if (alarmIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(alarmIntent);
            return true;
        }
        return false;
    }
}
