/*
 * Wheel description whose factories, size queries and string formatting are all native methods,
 * while the public fields hold width, ratio, rim size, speed rating and a circumference value. The
 * class initializer loads the native library and runs initIDs before any of these can be used.
 */
package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.GPSLibrary;
import com.obrivik.gpslibrary.primitives.out_boolean;

public class WheelType {
    public native static WheelType wheelFromDiameterAndWidth(double diameter, double width);
    public native static WheelType wheelFromWheelString(String wheel);

    public native int tireCircumference1000(out_boolean valid);
    public native double tireDiameter1000();
    public native double rimDiameter1000();
    public native double tireWidth1000();

    public native String wheelString(int limit);

    public int width1000;
    public short ratioHeightWidth100;
    public short rimDiameterInches;
    public String speedRating;
    public int _circumference1000;

    static {
        GPSLibrary.loadLibrary();
        initIDs();
    }

    private native static void initIDs();

    /**
     * True only when width, ratio and rim size are all positive and speedRating is non-null and
     * non-empty; _circumference1000 is not checked.
     */
    public boolean isValid() {
        return width1000 > 0 && ratioHeightWidth100 > 0 && rimDiameterInches > 0 && speedRating != null && speedRating.length() > 0;
    }

}
