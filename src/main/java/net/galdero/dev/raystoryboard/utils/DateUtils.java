/*
 * Whole hours between two epoch-millisecond timestamps, truncated and clamped at zero.
 */
package net.galdero.dev.raystoryboard.utils;

import java.util.Date;

public class DateUtils {

    public static int getDateDiffInHours(long timestampFrom, long timeStampTo){
        // Example: 5,400,000 ms is 1.5 hours, which gives 1.
        int hours = (int)((timeStampTo-timestampFrom)/(1000*3600));
        if (hours<0) return 0 ;
        return hours ;
    }

    public static long getTimeDiffInHoursUpToNow(long timestampFrom){
        return getDateDiffInHours(timestampFrom, new Date().getTime());
    }
}
