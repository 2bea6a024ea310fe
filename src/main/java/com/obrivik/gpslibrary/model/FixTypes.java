/*
 * Static helpers for fixes. Two pure Java functions give a gravity estimate from latitude and an
 * approximate equality test. The native methods convert fixes and records to strings and compute
 * distance, course, derived coordinates, speed, time, interpolated records and overall
 * acceleration. GPSRecordDataType lists the kinds of value a record can supply.
 */
package com.obrivik.gpslibrary.model;

public class FixTypes {
  /**
   * Gravity depending on the latitude.
   *
   * @param latitude
   * @return Gravity for latitude
   */
  public static double gravityAt (double latitude) {
    double gravity = 9.806;
    double gravityEquator = 9.78;
    // Doubling the angle makes the cosine run from 1 to -1 between equator and pole: 0 degrees
    // gives 9.806 - 0.026 = 9.78, 45 degrees gives 9.806, and 90 degrees gives 9.832.
    latitude = latitude * 2 * Math.PI / 180.0;

    return gravity - (gravity - gravityEquator) * Math.cos (latitude);
  }

  public static boolean approxEqual (double x, double y) {
    // The tolerance is absolute, not scaled to the values: 1.0 and 1.000000005 compare equal, but
    // so does any pair closer than 1e-8.
    return (Math.abs (x - y) < 1e-8);
  }

  public static native String sensorTypeName (int sensorType);
  public static native String GPSCoordinateToString (GPSCoordinateType coordinate);
  public static native String GPSFixToString (GPSFixType GPSFix);
  public static native String TPMSFixToString (TPMSFixType TPMSFix);
  public static native String GPSRecordToString (GPSRecordType GPSRecord, boolean GPSRecordAsLine);

  public enum GPSRecordDataType {
    GPSRecordDataNone,
    GPSRecordDataGPSSpeed,
    GPSRecordDataOBDSpeed,
    GPSRecordDataHeight,
    GPSRecordDataLateralAcceleration,
    GPSRecordDataLinealAcceleration,
    GPSRecordDataOverallAcceleration,
    GPSRecordDataNumSatellites,
    GPSRecordDataAccuracy,
    GPSRecordDataKpIndex
  }

  public static native int power10FromRPMAndSpec (int RPM, int engineDisplacement, int numCylinders, int weight);

  public static native short getMAP100FromOBDFix (OBDFixType fix, int engineAirIntakeTemperatureCelsius, short barometricPressurekPa100);

  public static native int calcSpeedForDistanceAndTime (long distanceCM, long timeTicks);
  public static native long calcTimeForDistanceAndSpeed (long distanceInCM, int speedMPH100);
  public static native double calcDistance10 (GPSCoordinateType position, GPSCoordinateType otherPosition);
  public static native double calcCourse10 (GPSCoordinateType position, GPSCoordinateType otherPosition);
  /**
   * The computed coordinate is written into returnGPSCoord rather than returned.
   */
  public static native void calcGPSCoord (GPSCoordinateType position, double northCoord, double southCoord, GPSCoordinateType returnGPSCoord);
  public static native void calcGPos (GPSCoordinateType position, short northCoord, short southCoord, GPSCoordinateType returnGPSCoord);
  public static native double calcLongitudeCorrection (GPSCoordinateType mean);

  public static native void interpolateRecord (GPSRecordType leftRecord, GPSRecordType rightRecord, GPSRecordType interpolatedRecord, long interpolatedTicks);
  public static native short overallAccelerationFromFix (AccelerationFixType accelerationFix);
  public static native short overallAcceleration (short lateralAcceleration100, short linealAcceleration100);
}
