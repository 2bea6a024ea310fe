/*
 * A Table subclass whose native methods expose the recorded fix history and live sensor state.
 * They cover record access by number or by first, next and last, lookups by distance or ticks from
 * the start, and navigation to a position or POI. They also cover the TC counters, acceleration
 * and braking figures, and per-lap Kalman smoothing. Static natives work on values passed in and
 * need no instance. Instances wrap an existing peer, since the constructor is protected.
 */
package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.primitives.out_long;
import com.obrivik.gpslibrary.primitives.out_short;

public class Fixes extends Table {
  protected Fixes (long peer, boolean retained) {
    super(peer, retained);
  }

  public static native int accelerationColor (short overallAcceleration100);
  public static native long calcHorizontalAccuracy10FromHDOP100 (long horizontalDOP100, int numberOfSatellites, boolean usingGPS3D);
  public static native int getLeanAngle10FromLateralAcceleration100 (int lateralAcceleration100);
  /**
   * Static, and works from the GPS and OBD fixes it is given, unlike the instance getSpeed.
   */
  public static native int getSpeed (GPSFixType GPSFix, OBDFixType OBDFix);
  public native int getSpeedType ();

  public native int getSpeed ();

  public native short getLateralAcceleration ();

  public native short getLinealAcceleration ();

  public native int getMaxAcceleration ();

  public native short getRemainingCourse ();

  public native short getNavigationCourse ();

  public native int getNavigationPOI ();
  public native void setNavigationPOI (long poiUDID);
  public native long getEstimatedTimeOfArrival ();
  public native long getSecondsToArrival ();
  public native boolean getNavigationPos (GPSCoordinateType returnToPosition);
  public native void setNavigationPos (GPSCoordinateType toPosition);
  public native long getRemainingNavigationDistance ();
  public native int getNavigationStatus ();
  public native boolean startNavigation (GPSCoordinateType destination);
  public native void stopNavigation ();
  public native int getMaxSpeedInLastSeconds (int lastSeconds);
  public native void addHeightForDistanceAndTicks (int height, long distance, long ticks);
  public native int caloriesForDistance10 (long distance10);
  public native void resetCaloriesHistory ();
  public native void adjustAccuracyAndHDOPForLap (int lap);
  public native void recalculateTires (int from, int to, short preferredTirePressurekPa100);
  public native void recalculateLateralAcceleration (int from, int to);

  /**
   * Takes the record to fill and returns a GPSRecordType; it is final, so no subclass can override
   * it.
   */
  public final native GPSRecordType getHistoricRecord (long recordNumber, GPSRecordType retrievedHistoricRecord);

  public native int getCurrentQuality ();
  public native boolean getRecordNearDistanceFromStart (int GPSRecordHistoric, long distance, GPSRecordType retrievedRecord);
  public native boolean getRecordNearTicksFromStart (int GPSRecordHistoric, long ticks, GPSRecordType retrievedRecord);
  public native boolean deleteRecord (long recordNumber);
  public native boolean getRecord (long recordNumber, GPSRecordType retrievedRecord);
  public native boolean changeRecord (long recordNumber, GPSRecordType record);
  public native long getOverallRecords ();
  public native long getOverallDistance (int historic);

  public native GPSRecordType getMostRecentFixes (GPSRecordType recentRecord);

  /**
   * These three each take a historic selector, an out_long holder for the record number and a
   * record to fill, and each returns a boolean.
   */
  public native boolean getLastRecord (int GPSRecordHistoric, out_long returnedRecordNumber, GPSRecordType retrievedRecord);
  public native boolean getNextRecord (int GPSRecordHistoric, out_long recordNumber, GPSRecordType retrievedRecord);
  public native boolean getFirstRecord (int GPSRecordHistoric, out_long returnedRecordNumber, GPSRecordType retrievedRecord);
  public native GPSFixType getRealtimeGPSFix ();
  public native long getTimRealtimeGPSFix ();
  public native boolean isRealtimeGPSFixUsable ();
  public native Sensors getSensors ();
  public native short getSlopeFlattened10 ();
  public native void snapToTrack (int browsedTrack);
  public native boolean isCommunicationStarted ();

  public native int numQueuedRecords ();
  public native int getNauticSpeed10 ();

  public native int getNauticCourse10 ();
  /**
   * Every TC accessor, and resetTC, takes the forNavigation flag, so the caller picks the counter
   * set on each call.
   */
  public native long getTCStartSeconds (boolean forNavigation);

  public native long getTCTime (boolean forNavigation);
  public native long getTCDistance (boolean forNavigation);
  public native int getTCAverageSpeed (boolean forNavigation);
  public native void resetTC (boolean forNavigation);
  public native long getTCTimeMoving (boolean forNavigation);
  public native int getTCAverageSpeedMoving (boolean forNavigation);

  public native long getTCTimeNotMoving (boolean forNavigation);
  public native boolean getTCCurrentlyMoving (boolean forNavigation);
  public native boolean getSensorTypeAndUpdateRate (int sensorNum, out_int type, out_int updateRate);
  public native boolean sensorsSupportTPMS ();
  public native boolean sensorsSupportOBD ();
  public native boolean getSun (out_int returnSunbathe, out_int returnSunset);
  public native int getLastMinSpeed (out_int velocityMPH);
  public native int getLastMaxSpeed (out_int velocityMPH);

  /**
   * Two overloads: one works from explicit starting and stopping speeds, the other from an
   * existing record, and both take a gap allowance in ticks.
   */
  public native int getBrakingRatio100 (int startingSpeedMPH100, int stoppingSpeedMPH100, int allowedRecordGapTicks);
  public native int getBrakingRatio100 (GPSRecordType record, int allowedRecordGapTicks);

  /**
   * Reads one historic selection and a ticks value, and returns the aggregates through two
   * caller-supplied positions and a set of out holders.
   */
  public native void getAdjustedRecordsAggregation (int historic, GPSCoordinateType minPosition, GPSCoordinateType maxPosition, out_int minSpeed,
      out_int maxSpeed, out_long distance, out_int numRecords, long ticks, out_long startTicks, out_long endTicks, out_short minHeight, out_short maxHeight,
      out_int averageSpeed, out_long duration);

  public native void applyKalmanForLap (int lap, int smoothness);
  public native int getAccelerationType (int precision);
  public native short rotateOrFlipAcceleration(int acceleration, short valueInTicGs100, boolean inverted, boolean swapped);
  /**
   * Final like getHistoricRecord; it takes the record to fill and returns a GPSRecordType.
   */
  public final native GPSRecordType getFusedRecordingRecord(long recordNumber, GPSRecordType record);
  public native long getNumRecords (int GPSRecordHistoric);
  /**
   * Returns a GPSCoordinateType array for the lap, whereas applyKalmanForLap returns nothing.
   */
  public native GPSCoordinateType[] allocKalmanForLap (int lap, int smoothness);
}
