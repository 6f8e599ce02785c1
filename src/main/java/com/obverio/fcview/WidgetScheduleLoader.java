/*
 * Builds the content of a home-screen schedule widget from a JSON schedule file in the Flutter
 * data directory. The constructor first reads the display preferences, then finds and reads the
 * schedule file for the stored user. It then keeps only the calendar entries dated today and turns
 * them into FlightLeg rows and header strings, and finally drops repeated legs. The
 * package-visible fields hold the result for the caller to read. Order matters: reading the file
 * path also sets the 12-hour and hotel-photo flags, so parsing must come after it or times and
 * photos would use the defaults.
 */
package com.obverio.fcview;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.flutter.util.PathUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetScheduleLoader {

    /**
     * Message rows and flight rows share one ordered list; file-read errors add message rows
     * before any parsing happens.
     */
    List<FlightLeg> legs = new ArrayList<>();
    /**
     * Set to "REPORT: " plus the formatted report time by readDayLegs, and cleared by
     * addTripSummary.
     */
    String reportHeader;
    String today;
    String nextReport;

    String temperatureText;
    /**
     * Stays "NA" only when no calendar entry matches today; a matching entry overwrites it with
     * its WX value or "".
     */
    String weather = "NA";


    String hotelPhone = "";
    String hotelName = "";
    Bitmap hotelPhoto;

    /**
     * useFahrenheit comes from loadTemperaturePref, and use12HourFormat and showHotelPhoto from
     * getSchedulePath; showHotelPhoto is also forced false when a day's hotel photo can't be
     * loaded.
     */
    Boolean hasDeadhead = false;
    Boolean useFahrenheit = true;
    Boolean use12HourFormat = false;
    Boolean showHotelPhoto = true;

    Context context = null;

    /**
     * loadTemperaturePref runs before parsing so convertTemperature sees the chosen unit. On the
     * early returns, legs holds only the error message row added by readScheduleFile.
     */
    WidgetScheduleLoader(Context context) {
        this.context = context;
        loadTemperaturePref();

        String fileContents = readScheduleFile();

        if(fileContents  == null) {
            log("File was not read: null");
            return;
        }

        // readScheduleFile marks failures with "FCVWidgetError" and has already added a message
        // row, so parsing stops here. An empty file also yields "" and stops here.
        if(fileContents.contains("FCVWidgetError") || fileContents.isEmpty()) {
            log("File was not read or zero bytes.");
            return;
        }

        parseSchedules(fileContents);
        // Dedupe runs after every schedule is parsed, so a leg repeated across schedules is
        // collapsed too.
        removeDuplicateLegs();
    }

    /**
     * The body is empty, so every log call has no output, though its arguments are still built.
     */
    private void log(String message) {
    }

    /**
     * A leg is kept only when no later leg matches it in all nine compared fields, so the last
     * copy survives and the order is otherwise unchanged. Example: [A, B, A2] with A2 equal to A
     * gives [B, A2].
     */
    private void removeDuplicateLegs() {
        if(legs == null) {
            return;
        }

        List<FlightLeg> filteredLegs = new ArrayList<>();

        for (int i = 0; i < legs.size(); i++) {
            FlightLeg currentLeg = legs.get(i);
            log("checking leg: " + i);
            Boolean isDuplicate = false;

            for (int j = i + 1; j < legs.size(); j++) {
                FlightLeg nextLeg = legs.get(j);

                if( currentLeg.dayLabel.equals(nextLeg.dayLabel) &&
                    currentLeg.isMessage == nextLeg.isMessage &&
                    currentLeg.flightNumber.equals(nextLeg.flightNumber) &&
                    currentLeg.cityPair.equals(nextLeg.cityPair) &&
                    currentLeg.departure.equals(nextLeg.departure) &&
                    currentLeg.arrival.equals(nextLeg.arrival) &&
                    currentLeg.block.equals(nextLeg.block) &&
                    currentLeg.message.equals(nextLeg.message) &&
                    currentLeg.deadhead.equals(nextLeg.deadhead)){
                        log("found duplicate leg: " + i + "==" + j);
                        isDuplicate = true;
                } else {
                    log("not a duplicate:");
                    log(currentLeg.dayLabel + "==" + nextLeg.dayLabel + " ? " + currentLeg.dayLabel.equals(nextLeg.dayLabel));
                    log(currentLeg.isMessage + "==" + nextLeg.isMessage + " ? " + (currentLeg.isMessage == nextLeg.isMessage));
                    log(currentLeg.flightNumber + "==" + nextLeg.flightNumber + " ? " + currentLeg.flightNumber.equals(nextLeg.flightNumber));
                    log(currentLeg.cityPair + "==" + nextLeg.cityPair + " ? " + currentLeg.cityPair.equals(nextLeg.cityPair));
                    log(currentLeg.departure + "==" + nextLeg.departure + " ? " + currentLeg.departure.equals(nextLeg.departure));
                    log(currentLeg.arrival + "==" + nextLeg.arrival + " ? " + currentLeg.arrival.equals(nextLeg.arrival));
                    log(currentLeg.block + "==" + nextLeg.block + " ? " + currentLeg.block.equals(nextLeg.block));
                    log(currentLeg.message + "==" + nextLeg.message + " ? " + currentLeg.message.equals(nextLeg.message));
                    log(currentLeg.deadhead + "==" + nextLeg.deadhead + " ? " + currentLeg.deadhead.equals(nextLeg.deadhead));
                }

            }

            if(!isDuplicate){
                log("adding leg: " + i);
                filteredLegs.add(currentLeg);
            } else {
                log("removing leg: " + i);
            }
        }

        legs = filteredLegs;
    }

    /**
     * Used by readScheduleFile to show an error code as a single row.
     */
    private void addMessageLeg(String text) {
        FlightLeg leg = new FlightLeg();
        leg.isMessage = true;
        leg.message = text;
        legs.add(leg);
    }

    /**
     * Used for activity trips: it adds one message row with the trip number on the first line and
     * the start and end day plus the formatted time on the second. If any key is missing, the
     * JSONException skips both the row and the reportHeader reset.
     */
    private void addTripSummary(JSONObject tripData) {
        try {
            FlightLeg leg = new FlightLeg();
            leg.isMessage = true;
            leg.message =
                tripData.getString("TRIP_NUMBER") + "\n" +
                tripData.getString("START_DAY") + " " +
                formatTime(tripData.getString("BASE_REPORT")) + " - " +
                tripData.getString("END_DAY") + " " +
                formatTime(tripData.getString("BASE_END"));

            reportHeader = "";
            legs.add(leg);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * The local legs array hides the field, so rows are appended through this.legs. If an
     * exception occurs partway through, the legs already added stay in the list.
     */
    private void readDayLegs(JSONObject day) {
        try {
            JSONArray legs = day.getJSONArray("LEGS");
            reportHeader = "REPORT: " + formatTime(day.getString("REPORT_TIME"));

            hotelPhone  = day.has("HOTEL_PHONE") ? day.getString("HOTEL_PHONE") : "";
            hotelName   = day.has("HOTEL_NAME") ? day.getString("HOTEL_NAME") : "";

            // Without a hotel phone there is no photo path to build, so the photo is turned off
            // even if the preference enabled it.
            hotelPhoto  = hotelPhone.isEmpty() ? null : loadHotelPhoto(hotelPhone);
            if (hotelPhoto == null) {
                showHotelPhoto = false;
            }

            for (int i = 0; i < legs.length(); i++) {
                JSONObject leg = legs.getJSONObject(i);
                FlightLeg flightLeg = new FlightLeg();
                flightLeg.isMessage = false;
                // Day-of-week and day-of-month are joined with no separator; removeDuplicateLegs
                // compares this joined label.
                flightLeg.dayLabel = leg.getString("DAY_OF_WEEK") + leg.getString("DAY_OF_MONTH");
                flightLeg.flightNumber = leg.getString("FLIGHT_NUMBER");
                flightLeg.cityPair = leg.getString("CITY_PAIR");
                flightLeg.departure = formatTime(leg.getString("DEPARTURE_TIME"));
                flightLeg.arrival = formatTime(leg.getString("ARRIVAL_TIME"));
                flightLeg.block = leg.getString("BLOCK");
                flightLeg.deadhead = leg.getString("DEADHEAD");
                this.legs.add(flightLeg);
                // hasDeadhead is only ever set true, so one deadhead leg on any matched day is
                // enough.
                if(!leg.getString("DEADHEAD").isEmpty()) {
                    hasDeadhead = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file is missing; BitmapFactory also returns null when the file can't
     * be decoded.
     */
    private Bitmap loadHotelPhoto(String hotelPhone) {

        File imgFile = new  File(getHotelImagePath(hotelPhone));

        if(imgFile.exists()){
            return BitmapFactory.decodeFile(getHotelImagePath(hotelPhone));
        }
        return null;
    }

    private String getHotelImagePath(String hotelPhone){
        // Only the digits name the file, e.g. "+1 800-555-0100" gives
        // "<dataDir>/widgetImages/18005550100.fcvImage".
        String digits = hotelPhone.replaceAll("[^0-9]", "");
        return PathUtils.getDataDirectory(context) + "/widgetImages/" + digits + ".fcvImage";
    }

    /**
     * Only a value with exactly one colon is reformatted: "MON 12: 0630" splits into "MON 12" and
     * " 0630", giving "MON 12 " plus formatTime("0630"). "06:30" splits into three parts and ""
     * into one, so both come back unchanged.
     */
    private String formatNextReport(String next) {
        String[] details = next.split(":");
        if(details.length == 2) {
            String time = details[1].trim();
            next = details[0] + " " + formatTime(time);
        }
        return next;
    }


    private void processCalendar(JSONArray calendar, JSONArray trips) {

        Calendar calNow = Calendar.getInstance();
        // Calendar.MONTH counts from zero, so 1 is added to compare with MONTH_NUMBER.
        int monthNow = calNow.get(Calendar.MONTH)+1;
        int dateNow = calNow.get(Calendar.DATE);
        int yearNow = calNow.get(Calendar.YEAR);

        SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d");
        today = sdf.format(calNow.getTime());

        // Each entry dated today overwrites weather, temperatureText and nextReport, so the last
        // match across all schedules wins; legs from every match accumulate.
        for (int i = 0; i < calendar.length(); i++) {
            try {
                JSONObject cday = calendar.getJSONObject(i);
                // The skip is needed because parseInt on an empty string would throw.
                if(cday.getString("DAY_OF_MONTH").isEmpty()) {
                    continue;
                }

                int date = Integer.parseInt(cday.getString("DAY_OF_MONTH"));
                int month = cday.getInt("MONTH_NUMBER");

                //only continue to update widget if year, month, and day all match up
                if(yearNow != cday.getInt("YEAR")) {
                    continue;
                }

                if(monthNow != month) {
                    continue;
                }

                if(dateNow != date) {
                    continue;
                }

                int tripIndex = cday.getInt("TRIP_INDEX");
                int dayIndex = cday.getInt("DAY_INDEX");
                weather = cday.has("WX") ? cday.getString("WX") : "";

                // Example in Celsius with HITEMP "77" and LOTEMP "59": (77-32)*5/9 = 25 and
                // (59-32)*5/9 = 15, giving the airport, a newline, then "25°/15°".
                if (cday.has("WX_AIRPORT") && cday.has("HITEMP") && cday.has("LOTEMP")) {
                    temperatureText = cday.getString("WX_AIRPORT") + "\n"
                            + convertTemperature(cday.getString("HITEMP")) + "°" + "/"
                            + convertTemperature(cday.getString("LOTEMP")) + "°";
                } else {
                    temperatureText = "";
                }

                // A tripIndex of -1 passes this check even when trips is empty, since length <= -1
                // is never true.
                if (trips == null || trips.length() <= tripIndex) {
                    continue;
                }

                // -1 marks a day with no trip; the day gets a fixed message row and the next
                // report.
                if(tripIndex == -1) {
                    FlightLeg leg = new FlightLeg();
                    leg.isMessage = true;
                    leg.message = "No flying today";
                    legs.add(leg);

                    String next = cday.has("NEXT_REPORT") ? cday.getString("NEXT_REPORT") : "";
                    nextReport = formatNextReport(next);
                    continue;
                }

                JSONObject trip = trips.getJSONObject(tripIndex);

                String next = cday.has("NEXT_REPORT") ? cday.getString("NEXT_REPORT") : "";
                nextReport = formatNextReport(next);
                // A trip without IS_ACTIVITY only updates nextReport and adds no row.
                if(!trip.has("IS_ACTIVITY"))
                    continue;

                if(trip.getString("IS_ACTIVITY").equals("YES")) {
                    addTripSummary(trip);

                } else if(trip.has("DAYS")){
                    JSONArray days = trip.getJSONArray("DAYS");
                    // A dayIndex past the end of DAYS adds nothing; a negative one throws and is
                    // caught below.
                    if (days.length() > dayIndex) {
                        JSONObject day = days.getJSONObject(dayIndex);
                        readDayLegs(day);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void parseSchedules(String fileContents) {
        try {
            // The file must be a JSON object with a "Schedules" array. A parse error, or a bad
            // element in that array, ends all remaining parsing.
            JSONObject obj = new JSONObject(fileContents);
            JSONArray schedules = obj.getJSONArray("Schedules");
            for (int i = 0; i < schedules.length(); i++) {
                JSONObject schedule = schedules.getJSONObject(i);
                JSONArray calendar = schedule.has("CALENDAR") ? schedule.getJSONArray("CALENDAR") : null;
                JSONArray trips= schedule.has("TRIPS") ? schedule.getJSONArray("TRIPS") : null;
                // Schedules missing either CALENDAR or TRIPS are skipped, so processCalendar never
                // receives a null trips array from here.
                if(calendar == null || trips == null) {
                    continue;
                }
                processCalendar(calendar, trips);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }




    /**
     * A non-empty value that isn't an integer leaves value at 0, which gives "0" in Fahrenheit or
     * (0-32)*5/9 = -17 in Celsius, because integer division truncates toward zero.
     */
    private String convertTemperature(String str) {
        log("Temp in: " + str);
        if(str.isEmpty()) {
            return str;
        }

        int value = 0;

        try {
            value = Integer.parseInt(str);
        } catch(NumberFormatException nfe) {
            log("Could not parse '" + str + "'" + nfe);
        }

        if(useFahrenheit) {
            //just return
        } else {
            //convert to celsius
            value = (value - 32) * 5/9;
        }

        log("Temp out: " + value);
        return "" + value;
    }

    private void loadTemperaturePref() {
        SharedPreferences sharedPref = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        String temp = sharedPref.getString("flutter.flightcrewview_temperature_units", "");

        if(temp.isEmpty()) {
            return;
        }

        // Only the exact string "Celsius" switches units; any other stored value keeps Fahrenheit.
        if(temp.equals("Celsius")) {
            useFahrenheit = false;
        }
    }


    // ------- //
    // HELPERS //
    // ------- //

    private String readScheduleFile() {
        // Returns the file text, or a string containing "FCVWidgetError" after adding a message
        // row with a code; an empty path means neither a user nor a default friend is stored.
        String fullPathToFile = "";
        try {
            fullPathToFile = getSchedulePath();
        } catch (Exception e) {
            addMessageLeg("No Schedule Found: 923");
            return "FCVWidgetError 923";
        }

        if (fullPathToFile.isEmpty()) {
            addMessageLeg("No Schedule Found: 876");
            return "FCVWidgetError: No Main User";
        }

        String ret = "";

        try {
            FileInputStream inputStream = new FileInputStream(new File(fullPathToFile));
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";
            StringBuilder stringBuilder = new StringBuilder();

            while ((receiveString = bufferedReader.readLine()) != null) {
                // Each line is prefixed with "\n", so non-empty content starts with a newline,
                // which the JSON parser treats as whitespace; an empty file stays "".
                stringBuilder.append("\n").append(receiveString);
            }

            inputStream.close();
            ret = stringBuilder.toString();

            if (ret == null) {
                addMessageLeg("No Schedule Found: 987");
            } else if (ret.isEmpty()) {
                addMessageLeg("No Schedule Found: 186");
            } else if(ret.contains("FCVWidgetError 833")) {
                addMessageLeg("No Schedule Found: 833");
            }

        } catch (FileNotFoundException e) {
            addMessageLeg("No Schedule Found: 845");
            return "FCVWidgetError 845";
        } catch (IOException e) {
            addMessageLeg("No Schedule Found: 274");
            return "FCVWidgetError 274";
        }

        return ret;
    }

    /**
     * Besides building the path, this sets use12HourFormat and showHotelPhoto from preferences, so
     * it must run before any formatTime call. A user "abc" gives "<dataDir>/abc.schedule"; with no
     * user, the default friend "xyz" gives "<dataDir>/friend_xyz.schedule".
     */
    private String getSchedulePath() {
        SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);

        String prefTime = prefs.getString("flutter.flightcrewview_time_format", "");
        showHotelPhoto = prefs.getBoolean("flutter.flightcrewview_widget_show_hotel_photo", true);

        log("timePref = " + prefTime);
        if(prefTime.equals("hour_12")) {
            use12HourFormat = true;
        } else {
            use12HourFormat = false;
        }

        String username = prefs.getString("flutter.flightcrewview_username", "");
        String relativeDirectory = "";

        if(username.isEmpty()){

            username = prefs.getString("flutter.flightcrewview_default_friend_flica_username", "");

            if(username.isEmpty()){
                return "";
            }

            relativeDirectory = "friend_" + username;
        } else {
            relativeDirectory = username;
        }


        return PathUtils.getDataDirectory(context) + "/" + relativeDirectory + ".schedule";
    }

    /**
     * Removes every "L" and ":", e.g. "05:30L" becomes "0530".
     */
    String stripTimeSeparators(String time) {
        String temp = time.replaceAll("L","");
        temp = temp.replaceAll(":","");
        return temp;
    }

    /**
     * In 24-hour mode the input comes back untouched. Otherwise leading zeros and colons are
     * dropped and "a" or "p" is appended: "0530" gives "530a", "0045" gives "1245a", "12:00" gives
     * "1200p", "1730" gives "530p". Text that doesn't parse, or a negative number, is returned as
     * given.
     */
    String formatTime(String time) {
        log("time = " + time);

        if(!use12HourFormat) {
            log("Not using 12 hour format");
            return time;
        }

        int t = 0;
        try {
            t = Integer.parseInt(stripTimeSeparators(time)); //e.g. 0500
        } catch (Exception e) {
            log("An exception occurred");
            return time;
        }

        if(t < 0) {
            log("t is less than 0");
            return time;
        }

        if(t < 1200){
            if(t < 100) {
                log("It's an 00xx time");
                t = t + 1200;
            } else {
                log("It's already the correct am time");
            }
            return t + "a";
        } else {
            if(t > 1259) {
                log("It's a pm time");
                t = t - 1200;
            }
            return t + "p";
        }
    }

}
