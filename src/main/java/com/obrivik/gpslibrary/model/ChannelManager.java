/*
 * Accepts channel numbers 66 through 93 as valid and looks up channel names natively.
 */
package com.obrivik.gpslibrary.model;

public class ChannelManager {

  public static boolean isValidChannel (short _channelNumber) {
    return _channelNumber >= 66 && _channelNumber < 94;
  }
  public static native String channelName (int channelID);

}
