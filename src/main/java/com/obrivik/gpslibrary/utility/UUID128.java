package com.obrivik.gpslibrary.utility;

public class UUID128 {

    /**
     * the bytes of an UUID128.
     */
    private byte[] uuid;            // not public!

    static {
        initIDs();
    }

    /**
     * initialize the IDs the first time it is used
     */
    private static native void initIDs();
   
    /**
     * Return a String description of this UUID128.
     */
    @Override
    public native String toString();

    /**
     * Return whether this UUID is a nulled UUID string.
     */
    public native boolean isNull();

  /**
   * Convert the String argument to an UUID128.
   */
    public static native UUID128 fromString(String uuidString);

 /**
   * Return the normalized form of the UUID string argument.
    */
    public static native String normalizeUUIDString(String uuidStr);

  /**
   * Returns true only if both arguments are equivalent UUID128 values.
   */

    private static native boolean UUID128IsEqual(UUID128 u1, UUID128 u2);

    /**
     * Null or any object that is not a UUID128 gives false. Equality between two UUID128 values is
     * decided by native code.
     */
    @Override
    public boolean equals(Object object)
  {
        if (object != null)
        {
            if (object instanceof UUID128)
            {
                return UUID128IsEqual(this, (UUID128)(object));
            }
        }

        return false;
    }

    /**
     * Equality is decided by native code, so every UUID128 gives the same hash code.
     */
    @Override
    public int hashCode()
    {
        return 0;
    }

    /**
     * Return a UUID128 constructed using the macAddress String value, prefixed with "00000000-0000-0000-0000-",
     * or an empty UUID128 if the macAddress is invalid.
     */
    public static UUID128 fromMacAddress(String macAddr)
    {
        UUID128 result = null;
        // The expected form is 12 hex digits plus 5 separators, for example "AA:BB:CC:DD:EE:FF",
        // which is 17 characters.
        final int MAC_STRING_LENGTH = 12 + 5;

        if (macAddr != null && macAddr.length() == MAC_STRING_LENGTH)
        {
            // Only ':' is removed. With any other separator the string stays 17 characters long
            // when it is passed to fromString.
            macAddr = macAddr.replace(":", "");

            // The 12 remaining digits become the last group of the UUID, after the fixed zero
            // prefix.
            result = fromString("00000000-0000-0000-0000-" + macAddr);

        }
        else
        {
            Tracing.TRACEE(34, 4, "invalid macAddress " + macAddr + " in fakeUUIDFromMACAddress()");
            // Invalid input gives a new UUID128 instead of null, so callers always get an object.
            result = new UUID128();

        }

        return result;
    }

}
