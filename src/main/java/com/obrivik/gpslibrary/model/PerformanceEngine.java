/*
 * Wraps a native peer that holds a start and stop speed range. Callers read and replace the whole
 * range as a SpeedRangeType, or move either bound one step with the inc/dec methods. The static
 * block loads the library before initIDs runs.
 */
package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.GPSLibrary;
import com.obrivik.gpslibrary.jnipeer.CClass;

public class PerformanceEngine extends CClass {

  public static class SpeedRangeType {
    public int startSpeed;
    public int stopSpeed;
  }

  /**
   * -32768 is Short.MIN_VALUE. defaultSpeedRange copies it once at class initialization, so
   * reassigning minSpeedRange later leaves defaultSpeedRange unchanged.
   */
  public static short minSpeedRange = -32768;
  public static short defaultSpeedRange = minSpeedRange;

  public static native String CurrentSpeedRangeTrackName();

  static {
    GPSLibrary.loadLibrary();
    initIDs();
  }

  protected PerformanceEngine(long nativePeer, boolean shouldAutoDeletePeer) {
    super(nativePeer, shouldAutoDeletePeer);
  }

  public native SpeedRangeType getSpeedRange();
  public native void setSpeedRange(SpeedRangeType value);
  public native boolean isRunning();
  public native void incStartSpeed();
  public native void decStartSpeed();
  public native void incStopSpeed();
  public native void decStopSpeed();

  private static native void initIDs();

}
