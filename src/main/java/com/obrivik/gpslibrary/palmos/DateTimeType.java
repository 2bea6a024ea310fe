/*
 * Calendar date and time fields that native code fills from a count of seconds; the class
 * initializer loads the native library and runs initIDs first.
 */
package com.obrivik.gpslibrary.palmos;

import com.obrivik.gpslibrary.GPSLibrary;
import com.obrivik.gpslibrary.jnipeer.CClass;

public class DateTimeType extends CClass {
    public static DateTimeType fromSeconds(long seconds) {
        return new DateTimeType(seconds);
    }

    public native long TimDateTimeToSeconds();

    public short second;
    public short minute;
    public short hour;
    public short day;
    public short month;
    public short year;
    public short weekDay;

    static {
        GPSLibrary.loadLibrary();
        initIDs();
    }

    private native void initializeWithSeconds(long seconds);

    private native static void initIDs();

    public DateTimeType(long seconds) {
        // The CClass constructor must run before initializeWithSeconds, so the base state exists
        // before the native call writes the fields.
        super (0L, false);
        initializeWithSeconds(seconds);
    }


}
