/* Fix value types of GPSLibrary: C structs and their Java marshalling. */
#ifndef FIXTYPES_H
#define FIXTYPES_H

#include <jni.h>
#include <stdbool.h>
#include <stdint.h>

#define FIXTYPES_PKG "com/obrivik/gpslibrary/model/"

typedef struct {
  double longitude;
  double latitude;
} GPSCoordinate;

typedef struct {
  int64_t recSeconds;
  int16_t recHundredsSeconds;
  GPSCoordinate pos;
  int32_t gpsSpeed10;
  int32_t height10;
  int32_t differential;
  int32_t positioning;
  bool interpolated;
  int16_t satellites;
  int32_t direction10;
  int32_t HDOP100;
  int64_t accuracy10;
} GPSFix;

typedef struct {
  int32_t source;
  int16_t lateralAcceleration100;
  int16_t linealAcceleration100;
  GPSCoordinate gPos;
} AccelerationFix;

typedef struct {
  int32_t rpm1, maf100, obdSpeed10;
  int16_t throttlePos100, fuelLevel100, coolantTemperature10, oilTemperature10, map1, iatCelsius40, gear,
    oilPressureI10, brakePressureI50;
  int16_t obdSpeedRL10, obdSpeedRR10, obdSpeedFL10, obdSpeedFR10, yawRate100;
  int64_t odometer1000;
  int16_t steeringWheelAngle10, steeringWheelAngleRate1;
  int32_t fixType;
  int16_t supportLevel;
  int32_t batteryTemperature10, batteryVoltage100, driverPower1000, engineConsumedPower1000;
} OBDFix;

typedef struct {
  int32_t pressure100;
  int16_t position;
  int16_t txPowerLevel;
  int16_t distance1000;
  int32_t battery100;
  int16_t numTemperatures;
  int16_t temperatures10[16];
} TPMSTire;

typedef struct {
  TPMSTire tires[4];
} TPMSFix;

typedef struct {
  GPSFix gpsFix;
  AccelerationFix accelerationFix;
  OBDFix obdFix;
  TPMSFix tpmsFix;
  int32_t lapIndex;
  int64_t distanceFromStart10;
  int64_t ticksFromStart100;
} GPSRecord;

typedef struct {
  int64_t intermediateTime100[8];
  int64_t distanceFromStart10[8];
  int16_t numIntermediates;
} Intermediates;

/* Resets as the Java constructors do (acceleration source 2, lapIndex 0xffff), but with GPSFix positioning 3 (estimated),
   which a script's fix (sensorscript.c) keeps as its own. */
void gpsfix_reset (GPSFix *fix);
void record_reset (GPSRecord *record);

/* Java -> C. A null object leaves the struct as it is. */
void coord_from_java (JNIEnv *env, jobject obj, GPSCoordinate *c);
void gpsfix_from_java (JNIEnv *env, jobject obj, GPSFix *fix);
void accfix_from_java (JNIEnv *env, jobject obj, AccelerationFix *fix);
void obdfix_from_java (JNIEnv *env, jobject obj, OBDFix *fix);
void tpmsfix_from_java (JNIEnv *env, jobject obj, TPMSFix *fix);
void record_from_java (JNIEnv *env, jobject obj, GPSRecord *record);
void intermediates_from_java (JNIEnv *env, jobject obj, Intermediates *im);

/* C -> Java, into an existing object (its sub-objects are filled in place). A null object is skipped. */
void coord_to_java (JNIEnv *env, const GPSCoordinate *c, jobject obj);
void gpsfix_to_java (JNIEnv *env, const GPSFix *fix, jobject obj);
void accfix_to_java (JNIEnv *env, const AccelerationFix *fix, jobject obj);
void obdfix_to_java (JNIEnv *env, const OBDFix *fix, jobject obj);
void tpmsfix_to_java (JNIEnv *env, const TPMSFix *fix, jobject obj);
void record_to_java (JNIEnv *env, const GPSRecord *record, jobject obj);
void intermediates_to_java (JNIEnv *env, const Intermediates *im, jobject obj);

/* New Java objects (through their public no-argument constructors), filled from the struct. */
jobject coord_new (JNIEnv *env, const GPSCoordinate *c);
jobject gpsfix_new (JNIEnv *env, const GPSFix *fix);
jobject obdfix_new (JNIEnv *env, const OBDFix *fix);
jobject record_new (JNIEnv *env, const GPSRecord *record);
jobject intermediates_new (JNIEnv *env, const Intermediates *im);

/* Geo maths (geo.c): distances in 1/10 m, courses in 1/10 degree (0 = north, clockwise). */
#define GEO_EARTH_RADIUS_M 6371000.0
double geo_distance10 (const GPSCoordinate *a, const GPSCoordinate *b);
double geo_course10 (const GPSCoordinate *a, const GPSCoordinate *b);
void geo_offset (const GPSCoordinate *from, double distance10, double course10, GPSCoordinate *to);
double geo_longitude_correction (const GPSCoordinate *mean);
int32_t geo_speed10 (int64_t distance10, int64_t ticks100);
int16_t geo_overall_acceleration (int16_t lateral100, int16_t lineal100);
void geo_interpolate_record (const GPSRecord *left, const GPSRecord *right, GPSRecord *out, int64_t ticks100);

#endif
