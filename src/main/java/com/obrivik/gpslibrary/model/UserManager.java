/*
 * Static native access to the stored user's nickname, e-mail, real name, status and driver ID,
 * plus Java-side placeholder values.
 */
package com.obrivik.gpslibrary.model;

public class UserManager {
    /**
     * These three fields are public and non-final, so any code can change them for every caller;
     * "Unspecified" is also the text VehicleType uses for an unnamed vehicle.
     */
    public static String placeholderDriverID = "XXX";
    public static String unspecifiedName = "Unspecified";
    public static int defaultDriverIDLength = 3;

    public static native String getStandardNickname();
    public static native String getUserEMail();
    public static native String getUserRealName();
    public static native String getDriverID();
    public static native String getUserStatus();

    public static native void setUserEMail(String eMail);
    public static native void setUserRealName(String name);

    public static native boolean isDriverIDSet();
    public static native void setDriverID(String driverID);
}
