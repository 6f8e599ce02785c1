/*
 * The start: does the hosts' part for the app, with Robolectric standing in for Android.
 *
 *   mvn -q test-compile exec:exec -Dstart="username=alice schedule=alice.schedule width=300
 *       height=250 call=updateHomescreenWidget call=setAlarmClock,hours=6,minutes=30"
 *
 * Each NAME=VALUE that is not schedule, photo, width, height or call is stored in
 * FlutterSharedPreferences as flutter.flightcrewview_NAME (true and false as booleans), as the
 * Dart side stores them. schedule=FILE is copied to where the app reads the user's schedule,
 * photo=FILE into widgetImages/ under its own name (the hotel phone's digits, then .fcvImage).
 * The widget is placed at width x height dp and what it shows is printed; then MainActivity is
 * launched and each call=METHOD[,ARG=INT...] is sent over MainActivity.CHANNEL.
 */
package com.obverio.fcview.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.provider.AlarmClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obverio.fcview.HomeScreenWidget;
import com.obverio.fcview.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.util.PathUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.setProperty("fcview.start", String.join("\n", args));
        org.junit.runner.Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor prefs =
                context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit();
        Map<String, String> given = new HashMap<>();
        List<String> calls = new ArrayList<>();
        for (String arg : System.getProperty("fcview.start", "").split("\n")) {
            String[] pair = arg.split("=", 2);
            if (pair.length < 2) {
                continue;
            }
            if (pair[0].equals("call")) {
                calls.add(pair[1]);
            } else if (List.of("schedule", "photo", "width", "height").contains(pair[0])) {
                given.put(pair[0], pair[1]);
            } else if (pair[1].equals("true") || pair[1].equals("false")) {
                prefs.putBoolean("flutter.flightcrewview_" + pair[0], Boolean.parseBoolean(pair[1]));
            } else {
                prefs.putString("flutter.flightcrewview_" + pair[0], pair[1]);
            }
        }
        prefs.commit();

        if (given.containsKey("schedule")) {
            copy(new File(given.get("schedule")), scheduleFile(context));
        }
        if (given.containsKey("photo")) {
            File photo = new File(given.get("photo"));
            copy(photo, new File(PathUtils.getDataDirectory(context), "widgetImages/" + photo.getName()));
        }

        int width = Integer.parseInt(given.getOrDefault("width", "300"));
        int height = Integer.parseInt(given.getOrDefault("height", "250"));
        int widgetId = placeWidget(context, width, height);
        System.out.println("Widget at " + width + "x" + height + " dp shows:");
        System.out.print(describe(shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId), "  "));

        installClockApp(context);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String call : calls) {
            String[] parts = call.split(",");
            Map<String, Object> arguments = new HashMap<>();
            for (int i = 1; i < parts.length; i++) {
                String[] pair = parts[i].split("=", 2);
                arguments.put(pair[0], Integer.parseInt(pair[1]));
            }
            System.out.println(parts[0] + " " + arguments + " -> " + send(activity, parts[0], arguments));
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                System.out.println("  opened " + started.getAction() + " " + started.getExtras());
            }
        }
    }

    /** Where the Dart side stores the schedule of the main user, or else of the default friend. */
    static File scheduleFile(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        String user = prefs.getString("flutter.flightcrewview_username", "");
        if (user.isEmpty()) {
            user = "friend_" + prefs.getString("flutter.flightcrewview_default_friend_flica_username", "");
        }
        return new File(PathUtils.getDataDirectory(context), user + ".schedule");
    }

    private static void copy(File from, File to) throws Exception {
        to.getParentFile().mkdirs();
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The launcher's and Android's part in placing a widget: binds a new id to HomeScreenWidget
     * with its size, then sends the broadcasts that Android sends the provider.
     */
    public static int placeWidget(Context context, int width, int height) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName provider = new ComponentName(context, HomeScreenWidget.class);
        boolean first = manager.getAppWidgetIds(provider).length == 0;
        int widgetId = nextWidgetId++;
        manager.bindAppWidgetId(widgetId, provider, size(width, height));
        if (first) {
            broadcast(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        }
        broadcast(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        return widgetId;
    }

    private static int nextWidgetId = 1;

    /** The user's resize of a placed widget, as Android reports it to the provider. */
    public static void resizeWidget(Context context, int widgetId, int width, int height) {
        Bundle options = size(width, height);
        AppWidgetManager.getInstance(context).updateAppWidgetOptions(widgetId, options);
        broadcast(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
    }

    private static Bundle size(int width, int height) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height);
        return options;
    }

    public static void broadcast(Context context, Intent intent) {
        context.sendBroadcast(intent.setComponent(new ComponentName(context, HomeScreenWidget.class)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each visible view in order, a line each: its id's name (or class), its colour where it has
     * one, and for a text, its text.
     */
    public static String describe(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder out = new StringBuilder(indent).append(view.getId() == View.NO_ID
                ? view.getClass().getSimpleName()
                : view.getResources().getResourceEntryName(view.getId()));
        if (view.getBackground() instanceof ColorDrawable) {
            out.append(String.format(" [#%08X]", ((ColorDrawable) view.getBackground()).getColor()));
        }
        if (view instanceof TextView) {
            out.append(": ").append(String.valueOf(((TextView) view).getText()).replace("\n", " / "));
        }
        out.append("\n");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(describe(((ViewGroup) view).getChildAt(i), indent + "  "));
            }
        }
        return out.toString();
    }

    /** A clock app that sets alarms, as a phone has. */
    public static void installClockApp(Context context) {
        ComponentName clock = new ComponentName("com.example.clock", "com.example.clock.SetAlarm");
        IntentFilter filter = new IntentFilter(AlarmClock.ACTION_SET_ALARM);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(clock);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(clock, filter);
    }

    /** Sends a call from the Dart side over MainActivity.CHANNEL; returns the reply. */
    public static String send(MainActivity activity, String method, Map<String, Object> arguments) {
        StringBuilder reply = new StringBuilder();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(MainActivity.CHANNEL,
                new MethodCall(method, arguments), new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        reply.append("success: ").append(result);
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply.append("error ").append(errorCode).append(": ").append(errorMessage);
                    }

                    @Override
                    public void notImplemented() {
                        reply.append("not implemented");
                    }
                });
        return reply.toString();
    }
}
