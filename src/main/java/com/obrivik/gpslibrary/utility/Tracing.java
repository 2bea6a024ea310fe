package com.obrivik.gpslibrary.utility;

import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.sensors.Sensor;

public class Tracing {

    /**
     * Returns a mask with only the given bit set, for example classMask(3) = 8. An argument of -1
     * gives 0, which matches no class. Java uses only the low 6 bits of a long shift distance, so
     * bit 64 would wrap to bit 0.
     */
    public static long classMask(int bit)
    {
        return ((bit != -1) ? (long)(1) << bit : 0);
    }

    public static native void InitializeTracing();
    public static native void RefreshTracing();
    public static native void TRACE(int traceClass,int priority, String format);
    public static native void TRACEW(int traceClass, int priority, String format);
    public static native void TRACEE(int traceClass, int priority, String format);
    public static native void SystemLog(String message);
    public static native String SystemLogFilename();
    public static native String RequestTraceFile();
    public static native void ClearTraceFile();

    /**
     * Return the ticks formatted as a String.
     */
   public static String ticksToString(long ticks)
    {
       return Timer.TicksToString(ticks, true, false);
    }

    /**
     * Return the first enabled trace class that matches a type of the sensor, or -1.
     */
    public static final int pickSensorTrace(Sensor s)
    {
        // The checks run in this fixed order. A sensor with several types gets the first enabled
        // class that matches.
        if (isClassEnabled(29) && s.hasType(1))
            return 29;
        else if (isClassEnabled(4) && s.hasType(3))
            return 4;
        else if (isClassEnabled(30) && s.hasType(2))
            return 30;
        else if (isClassEnabled(37) && s.hasType(5))
            return 37;
        else if (isClassEnabled(54) && s.hasType(6))
            return 54;
        else
            return -1;
    }

    /**
     * Return true if traceClassFilter differs from its initial value.
     */
   public static boolean isFilterSet()
    {
        // Compares against the initial filter, where only class 48 is enabled. Any other value,
        // including 0, counts as set.
        return (traceClassFilter != classMask(48));
    }

    /**
     * Return true if there's a nonzero bit at tracing class's position in traceClassFilter.
     * @param  traceClass tracing class for which to search.
     * @return true if the traceClass is enabled, and false if it's not enabled.
     */
    public static boolean isClassEnabled(int traceClass) {
        // Because classMask(-1) is 0, passing -1 always returns false.
        return ((traceClassFilter & classMask(traceClass)) != 0);
    }

    // initially only trace class 48 is enabled
    public static long traceClassFilter = classMask(48);

}
