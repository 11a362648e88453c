/*
 * A mutable minutes-and-seconds value that converts to and from text of the form header plus
 * "mm:ss", used for group durations and start times. plus returns a new sum while add and
 * incrementSeconds change this object in place. Parsing never throws on non-numeric parts, which
 * become zero.
 */
package net.galdero.dev.raystoryboard.data;

import java.text.DecimalFormat;

public class RayTime{
    static final String TAG = "RayTime CLASS";
    public int getSeconds() {
        return seconds;
    }
    public int getMinutes() {
        return minutes;
    }
    int seconds, minutes;
    static final RayTime ONE_SECOND_UNIT =  new RayTime(0, 1);
    /**
     * Pads each field to at least two digits, so 5 minutes 3 seconds formats as "05:03".
     */
    public static final DecimalFormat doubleDigit = new DecimalFormat("00");
    public static String MINUTES_AND_SECONDS_SEPARATOR = ":";
    public static String TIME_HEADER_STRING = "DURATION: ";
    public static String START_TIME_HEADER_STRING = "START TIME: ";
    /**
     * No normalization: seconds above 59 are stored as given.
     */
    public RayTime (int _minutes , int _seconds){
        this.seconds = _seconds;
        this.minutes = _minutes;
    }
    /**
     * If parsing throws, the value falls back to 00:00 and the stack trace is printed.
     */
    public RayTime (String timeString, String headerString){
        RayTime timeASCII;
        try {
            timeASCII = parse (timeString, headerString);
        } catch (Exception e){
            e.printStackTrace();
            timeASCII = new RayTime(0,0);
        }
        minutes = timeASCII.minutes;
        seconds = timeASCII.seconds;
    }
    /**
     * Carries at most one minute, which is enough when both inputs have seconds from 0 to 59.
     * Example: 00:45 plus 00:30 gives a seconds sum of 75, over 59, so the result is 1 minute and
     * 15 seconds.
     */
    public RayTime plus (RayTime time2nd_in){
        int sumOfSeconds = this.seconds+time2nd_in.seconds;
        int plusMinute = 0;
        if (sumOfSeconds>59){
            plusMinute = 1;
            sumOfSeconds-=60;
        }
        return new RayTime (this.minutes + time2nd_in.minutes + plusMinute, sumOfSeconds);
    }
    public int  getTotalSeconds(){
        return minutes*60 + seconds;
    }
    public void incrementSeconds(){
        this.add(ONE_SECOND_UNIT);
    }
    public void add(RayTime time2nd_in){
        RayTime sum = this.plus(time2nd_in);
        this.minutes = sum.minutes;
        this.seconds = sum.seconds;
    }

    /**
     * The header is skipped by its length, not matched. Example: "DURATION: 02:05" has a header of
     * length 10 and the separator at index 12, giving minutes "02" = 2 and seconds "05" = 5. Text
     * no longer than the header yields 00:00.
     */
    public static RayTime parse (String timeString, String headerString){
        int minutesInt = 0;
        int secondsInt = 0;
        if (headerString==null){
            headerString="";
        }
        int headerLength = headerString.length();
        int textLength = timeString.length();
        if (textLength>headerLength) {
            int dividerPos = timeString.indexOf(MINUTES_AND_SECONDS_SEPARATOR,headerLength);

            try {
                // A non-numeric part leaves that field at 0.
                minutesInt = Integer.parseInt(timeString.substring(headerLength, dividerPos));
            } catch (NumberFormatException e) {
            }
            try {
                secondsInt = Integer.parseInt(timeString.substring(dividerPos + 1, timeString.length()));
            } catch (NumberFormatException e) {
            }
        }
        return new RayTime (minutesInt, secondsInt);
    }

    /**
     * Output is readable by parse with the same header string.
     */
    public String toString (String headerString){
        return headerString + toStringNoHeader();
    }
    public String toStringNoHeader(){
        return doubleDigit.format(minutes) + MINUTES_AND_SECONDS_SEPARATOR + doubleDigit.format(seconds);
    }
}
