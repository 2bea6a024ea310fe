/*
 * Exposes point-of-interest data held in a native peer through JNI calls. Most methods take either
 * a POI index or a track number. Loading the class runs a static block that loads the native
 * library and then calls initIDs, so every native call here depends on that class initialization
 * having finished. The static members hold shared text, an image-name pattern and defaults that
 * all callers see.
 */
package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.GPSLibrary;
import com.obrivik.gpslibrary.primitives.out_int;

public class POIs extends Table {
  /**
   * Plain value holder whose fields start at Java defaults: ints at 0, isUserDefined at false, and
   * pos and description at null until set. getApproachPOI and getPOIsInArea return it.
   */
  public static class GPSPOIType {
    public int level;
    public int direction1;
    public int poiPosition;
    public int triggerType;
    public boolean isUserDefined;
    public GPSCoordinateType pos;
    public String description;
  }
  
  public static native String getDisplayLevelDescription(int level);
  
  private static native void initIDs();
  
  static {
    // The library must be loaded before initIDs runs, because the JVM cannot link a native method
    // until then and would throw UnsatisfiedLinkError during class initialization.
    GPSLibrary.loadLibrary();
    initIDs();
  }
  
  protected POIs(long nativePeer, boolean shouldAutoDeletePeer) {
    super(nativePeer, shouldAutoDeletePeer);
  }
  
  /**
   * Callback for checkPOIDuplicateForGPSCoord. Its int result comes through onResult, separate
   * from that method's boolean return.
   */
  public interface CheckPOIListener {
    void onResult(int result);
  };
  public native boolean checkPOIDuplicateForGPSCoord(GPSCoordinateType coordinate, CheckPOIListener checkDuplicateCallback);
  public native void deletePOI(int index);
  public native void deletePOIsForTrack(int track);
  public native String exportFilename(int track);
  public native boolean exportPOIsForTrack(int track);
  public native String getApproachDescription();
  public native GPSPOIType getApproachPOI();
  public native int getApproachPOIIndex();
  public native String getDescription(int poiIndex);
  public native int getDisplayDirection10(int poiIndex);
  public native int getDisplayLevel(int poiIndex);
  public native int getDisplayPosition(int poiIndex);
  public native String getLongDescription(int poiIndex);
  public native int getNearbyTrack();
  public native int getNumIntermediatesForTrack(int track);
  public native int getNumPOIs();
  public native int getNumPOIsForTrack(int track);
  public native int getPOIDetection(int poiIndex);
  public native int[] getPOIIndexesInArea();
  public native GPSCoordinateType getPOIPosition(int poiIndex);
  /**
   * The area is a rectangle given by its top-left and bottom-right corners plus a radius in
   * meters. Matches come back as GPSPOIType values rather than indexes.
   */
  public native GPSPOIType[] getPOIsInArea(GPSCoordinateType topLeft, GPSCoordinateType btmRight, double radiusAroundPosInMeters);
  public native String getPrimaryDescription(int poiIndex);
  public native int getPrimaryType(int poiIndex);
  public native String getSpeakingDescription(int poiIndex);
  public native int getTrack(int poiIndex);
  /**
   * Yields two values by writing into the caller's out_int holders, so callers create both before
   * the call and read them after it.
   */
  public native void getTriggerType(int poiIndex, out_int trigger, out_int levels);
  public native boolean hasDescription(int poiIndex);
  public native boolean isAlertOnTrack(int track);
  public native boolean isPoiLimitReached();
  public native boolean isUserDefined(int index);
  public native int poiIndexFromTrackIndex(int track, int poiIndex);
  public native boolean setAlertOnTrack(GPSCoordinateType pos, String text);
  public native int setAutocrossTriggerAtGPSCoord(int track, GPSCoordinateType pos, int subType, int timerType);
  public native void setDescription(int poiIndex, String text);
  public native void setDisplayDirection10(int poiIndex, int direction);
  public native void setDisplayLevel(int poiIndex, int level);
  public native void setDisplayPosition(int poiIndex, int newPosition);
  public native int setManualTriggerOrPOI(int level);
  /**
   * The last parameter is a short despite its listener-like name.
   */
  public native int setManualTriggerOrPOIAtGPSCoord(int level, GPSCoordinateType pos, short setManualTriggerOrPOIListener);
  public native int setManualWaypoint(int level);
  public native int setManualWaypointAtGPSCoord(int level, GPSCoordinateType pos);
  public native void setPOIDetection(int poiIndex, int detection);
  public native int setPOIPosition(int poiIndex, GPSCoordinateType pos);
  public native void setPrimaryType(int poiIndex, int primaryType);
  public native int setStopGoTriggerAtGPSCoord(int track, GPSCoordinateType gpsCoord, int dir10);
  public native void setTriggerType(int poiIndex, int subType, int timerType);
  public native int validationForTrack(int track);
  
  /**
   * Mutable public statics shared by every caller; reassigning one changes what all later readers
   * see.
   */
  public static String emptyText = "";
  public static int defaultLevel = 3;
  /**
   * Has one %s slot: String.format(intermediateImageFormat, "2") gives "IntermediateLine2.png".
   */
  public static String intermediateImageFormat = "IntermediateLine%s.png";
  public static String alertOnTrackName = "Alert on Track";
  /**
   * Not assigned here, so it reads 0.0 until some caller sets it.
   */
  public static double defaultDistance;
  
  public static native String getPOIPrimaryTypeListImageName(int primaryType);
  public static native String getPositionTypeDescription(int positionType);
  public static native String getTriggerTypeDescription(int triggerSubType, boolean showWale);
  public static native String getTriggerTypeListImageName(int timerType);
  public static native String getTriggerTypeMapImageName(int sourceMode, boolean hasHeightProfileTrigger);
}
