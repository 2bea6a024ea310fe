/*
 * Static timing helpers: native tick and duration functions, plus Java conversions between
 * Unix-epoch milliseconds and the seconds scale used by DateTimeType. The epoch start on that
 * seconds scale is computed once through DateTimeType.TimDateTimeToSeconds and cached, so each
 * conversion adds or subtracts the same offset. A zero input maps to zero, and values before the
 * epoch log an error and map to zero.
 */
package com.obrivik.gpslibrary.model;

import android.util.Log;

import com.obrivik.gpslibrary.palmos.DateTimeType;

public class Timer {
	public static native boolean OnIfFlashing();
    public static native long CurrentTicks();
    public static native String TicksToString(long ticks, boolean appendSeconds, boolean alwaysEightChars);
    public static native long TimePassedSince(long secondStart);
    public static native long TimePassedSinceTo(long secondStart, long secondStop);
    public static native long TimePassedSinceToSecHundreds(long secondStart, short hundredths1, long secondStop, short hundredths2);
    public static native long TimeSubtractTime(long first, long second);

    /**
     * Zero means the offset has not been computed yet.
     */
    private static long epochSeconds = 0;
    private static long getEpochSeconds() {
        if (epochSeconds == 0) {
            final DateTimeType dateTime = new DateTimeType(0);
            dateTime.year = 1970;
            dateTime.month = 1;
            dateTime.day = 1;
            dateTime.hour = 0;
            dateTime.minute = 0;
            dateTime.second = 0;
            epochSeconds = dateTime.TimDateTimeToSeconds();
        }
        return epochSeconds;
    }

    /**
     * Only this single value counts as invalid; every other value, including negatives, is treated
     * as valid.
     */
    public static boolean isInvalidTime(long t) {
        return t == 2147483648L;
    }

    public static boolean isValidTime(long t) {
        return !isInvalidTime(t);
    }

    /**
     * Zero stays zero rather than becoming the offset; the division truncates, e.g. 1500 millis
     * gives offset plus 1.
     */
    public static long palmSecondsFromMillis(long millis) {
        if (millis == 0)
            return 0;
        else
            return getEpochSeconds() + millis / 1000;
     }

    /**
     * e.g. offset plus 2 gives 2000; anything below the offset logs and returns 0.
     */
    public static long millisFromPalmSeconds(long seconds) {
        if (seconds >= getEpochSeconds())
            return (seconds - getEpochSeconds()) * 1000;
        else {
            Log.e("ERROR", "Time1970MillisFromSeconds (" + seconds + ") is a date before Jan 1, 1970");
            return 0;
        }
    }

    /**
     * Divides by 10 and wraps to two digits, e.g. 1234 gives 123 modulo 100, which is 23.
     */
    public static short secondsTens(long seconds) {
        return (short)((seconds / 10) % 100);
    }
}
