/*
 * Holds preference values as public Java fields next to a native peer, with JNI calls to load
 * them, reset top-speed records and switch display units. The static block loads the library and
 * calls initIDs before any instance exists. Three fields also have native setters, and those
 * setters go through the peer instead of assigning the Java field.
 */
package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.GPSLibrary;
import com.obrivik.gpslibrary.jnipeer.CClass;

public class Preferences extends CClass {
  public int currentTags;
  public boolean startupSoundOn;
  public boolean tickSoundOn;
  public boolean beepSoundOn;
  public boolean speechSoundOn;
  public boolean gpsSpeedSourceCalculated;
  public int regularitySpeed;
  public int gpsGapReferenceLap;
  public boolean showManualTiming;
  public int polarCoordinate;
  /**
   * Allocated eagerly, so startingPos is non-null on every new instance, while the other fields
   * start at 0 or false.
   */
  public GPSCoordinateType startingPos = new GPSCoordinateType();

  public static native String POIDetectionToString(int POIDetection);
  
  private static native void initIDs();
  
  static {
    GPSLibrary.loadLibrary();
    initIDs();
  }

  protected
  Preferences(long nativePeer, boolean shouldAutoDeletePeer) {
    super(nativePeer, shouldAutoDeletePeer);
  }
  
  public native int CONSTVALUE(int mode);
  public native void changePolarCoordinateDisplayType();
  public native void changePowerUnit();
  public native short getTopSlope10();
  public native short getTopSlopeSession10();
  public native GPSFixType getTopSpeed();
  public native GPSFixType getTopSpeedSession();
  public native void load();
  public native void resetTopSpeed();
  public native void resetTopSpeedSession();
  public native void setCurrentTags(int currentTags);
  public native void setGPSGapReferenceLap(int gpsGapReferenceLap);
  public native void setRegularitySpeed(int regularitySpeed);
}
