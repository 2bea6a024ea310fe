/*
 * Stateless static native helpers for bus types, ECU addresses and OBD support codes. No instance
 * is needed to call them.
 */
package com.obrivik.gpslibrary.model;

public class OBDTypes {
    public static native boolean isCANBusType(int busType);
    public static native String LongBusTypeDescription(int busType);
    public static native String ecuAddressStr(long ecuAddress, int busType);
    public static native long defaultECUAddress(int busType);
    public static native String ShortOBDSupportedDescription(int supported);
}
