package com.obverio.fcview;

/**
 * One row of the widget: a flight leg, or a message (an activity's trip summary, a day off or a
 * missing schedule) drawn as an activity row.
 */
public class FlightLeg {

    // Null until set; WidgetUpdater skips a leg of no kind.
    Boolean isMessage;
    String message = "";

    String dayLabel = "";
    String flightNumber = "";
    String cityPair = "";
    String departure = "";
    String arrival = "";
    String block = "";
    String deadhead = "";
}
