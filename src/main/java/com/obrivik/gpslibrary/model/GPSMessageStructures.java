/*
 * Native lookups that name a message type from its numeric ID or its raw bytes, and that render a
 * message as text.
 */
package com.obrivik.gpslibrary.model;

public class GPSMessageStructures
{
  public static native String GPSMessageTypeName (int msgID);
  public static native String GPSMessageTypeName (byte[] msg);
  public static native String stringForMessage (byte[] msg, String msgName);
}
