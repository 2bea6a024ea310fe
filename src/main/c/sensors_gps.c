/* GPS and satellites of GPSLibrary: the Sensors natives that ask the
   sensors for satellites, NMEA, accuracy and update rates, and the Fixes natives of the GPS screen (fix time, nautic
   speed and course, quality, slope, sun). */
#include <math.h>
#include <string.h>
#include <time.h>
#include "gpslib.h"
#include "fixes.h"
#include "sensors_access.h"

#define SENSOR_CLS SENSORS_JPKG "Sensor"
#define GPS_CLS SENSORS_JPKG "GPSSensor"
#define MANAGER_CLS SENSORS_JPKG "SensorsManager"
#define NO_SENSOR 0xFFFF /* DeviceGadget.setSensorIndex: no sensor */

/* ---- access to the Java sensors ---- */

jmethodID sensors_method (JNIEnv *env, const char *cls, const char *name, const char *sig)
{
  jclass c = gl_class (env, cls);
  jmethodID m = c != NULL ? (*env)->GetMethodID (env, c, name, sig) : NULL;

  gl_check_exception (env);
  return m;
}

jobject sensors_java_manager (JNIEnv *env)
{
  jclass cls = gl_class (env, MANAGER_CLS);
  jmethodID get = cls != NULL ? (*env)->GetStaticMethodID (env, cls, "getInstance", "()L" MANAGER_CLS ";") : NULL;
  jobject m = get != NULL ? (*env)->CallStaticObjectMethod (env, cls, get) : NULL;

  return gl_check_exception (env) ? NULL : m; /* getInstance throws before any manager was made */
}

static jobject manager_sensor (JNIEnv *env, jobject manager, const char *name, int type)
{
  jobject s = (*env)->CallObjectMethod (env, manager, sensors_method (env, MANAGER_CLS, name, "(I)L" SENSOR_CLS ";"), type);

  return gl_check_exception (env) ? NULL : s;
}

jobject sensors_sensor_for_type (JNIEnv *env, int type)
{
  jobject manager = sensors_java_manager (env), s;

  if (manager == NULL)
    return NULL;
  s = manager_sensor (env, manager, "connectedSensorForType", type);
  if (s == NULL)
    s = manager_sensor (env, manager, "sensorForType", type);
  (*env)->DeleteLocalRef (env, manager);
  return s;
}

jint sensors_call_int (JNIEnv *env, jobject sensor, const char *cls, const char *name)
{
  jint r;

  if (sensor == NULL)
    return 0;
  r = (*env)->CallIntMethod (env, sensor, sensors_method (env, cls, name, "()I"));
  return gl_check_exception (env) ? 0 : r;
}

jboolean sensors_call_boolean (JNIEnv *env, jobject sensor, const char *cls, const char *name)
{
  jboolean r;

  if (sensor == NULL)
    return JNI_FALSE;
  r = (*env)->CallBooleanMethod (env, sensor, sensors_method (env, cls, name, "()Z"));
  return gl_check_exception (env) ? JNI_FALSE : r;
}

jobject sensors_call_object (JNIEnv *env, jobject sensor, const char *cls, const char *name, const char *sig)
{
  jobject r;

  if (sensor == NULL)
    return NULL;
  r = (*env)->CallObjectMethod (env, sensor, sensors_method (env, cls, name, sig));
  return gl_check_exception (env) ? NULL : r;
}

void sensors_call_void (JNIEnv *env, jobject sensor, const char *cls, const char *name)
{
  if (sensor == NULL)
    return;
  (*env)->CallVoidMethod (env, sensor, sensors_method (env, cls, name, "()V"));
  gl_check_exception (env);
}

/* A fix of the type was queued (Sensors.queueFix): it counts for the update rate of the sensor that serves the type
   (Sensor.progressUpdateRates, whose counters Sensor.updateRate10ForTypeAndSensorType reads). */
void sensors_progress_update_rate (JNIEnv *env, int type)
{
  jobject sensor = sensors_sensor_for_type (env, type);

  if (sensor == NULL)
    return;
  (*env)->CallVoidMethod (env, sensor, sensors_method (env, SENSOR_CLS, "progressUpdateRates", "(ZI)V"), JNI_FALSE, type);
  gl_check_exception (env);
  (*env)->DeleteLocalRef (env, sensor);
}

/* ---- Sensors: satellites, NMEA, accuracy ---- */

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getNumSatellites (JNIEnv *env, jobject self)
{
  (void)self;
  return sensors_call_int (env, sensors_sensor_for_type (env, 1), GPS_CLS, "getNumSatellites");
}

/* Copies satellite `index` of the GPS sensor into `info`; false when the sensor has no such satellite. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getSatellite (JNIEnv *env, jobject self, jint index, jobject info)
{
  static const char *const ints[] = { "nmeaID", "signalStrength", "azimut", "height" };
  static const char *const flags[] = { "tracked", "markedAsTracked" };
  jobject sensor = sensors_sensor_for_type (env, 1), sat;
  jclass cls;
  int i;

  (void)self;
  if (sensor == NULL || info == NULL)
    return JNI_FALSE;
  sat = (*env)->CallObjectMethod (env, sensor, sensors_method (env, GPS_CLS, "getSatellite", "(I)L" GL_PKG "model/GPSSatellites$GPSSatelliteType;"), index);
  if (gl_check_exception (env) || sat == NULL)
    return JNI_FALSE;
  cls = (*env)->GetObjectClass (env, info);
  for (i = 0; i < 4; i++)
    {
      jfieldID f = (*env)->GetFieldID (env, cls, ints[i], "I");
      (*env)->SetIntField (env, info, f, (*env)->GetIntField (env, sat, f));
    }
  for (i = 0; i < 2; i++)
    {
      jfieldID f = (*env)->GetFieldID (env, cls, flags[i], "Z");
      (*env)->SetBooleanField (env, info, f, (*env)->GetBooleanField (env, sat, f));
    }
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Sensors_satellitesChangedSince (JNIEnv *env, jobject self, jlong since)
{
  jobject sensor = sensors_sensor_for_type (env, 1);
  jboolean r;

  (void)self;
  if (sensor == NULL)
    return JNI_FALSE;
  r = (*env)->CallBooleanMethod (env, sensor, sensors_method (env, GPS_CLS, "satellitesChangedSince", "(J)Z"), since);
  return gl_check_exception (env) ? JNI_FALSE : r;
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getAllProcessedNMEACommands (JNIEnv *env, jobject self)
{
  (void)self;
  return sensors_call_object (env, sensors_sensor_for_type (env, 1), GPS_CLS, "allProcessedNMEACommands", "()Ljava/lang/String;");
}

/* 0 none, 1 HDOP, 2 GBS (the GPS screen's accuracy method gadget). */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getAccuracyMethod (JNIEnv *env, jobject self)
{
  (void)self;
  return sensors_call_int (env, sensors_sensor_for_type (env, 1), GPS_CLS, "accuracyMethod");
}

/* ---- Sensors: update rates and the sensor in use ---- */

/* Rate `kind` of the sensor serving the type: 1 its fixes, 0 its raw data (e.g. NMEA sentences), in 1/10 Hz. */
static jint update_rate10 (JNIEnv *env, int kind, int type)
{
  jobject sensor = sensors_sensor_for_type (env, type);
  jint r;

  if (sensor == NULL)
    return 0;
  r = (*env)->CallIntMethod (env, sensor, sensors_method (env, SENSOR_CLS, "updateRate10ForTypeAndSensorType", "(II)I"), kind, type);
  return gl_check_exception (env) ? 0 : r;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getUpdateRate10ForSensorType (JNIEnv *env, jobject self, jint type)
{
  (void)self;
  return update_rate10 (env, 1, type);
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getRawUpdateRate10ForSensorType (JNIEnv *env, jobject self, jint type)
{
  (void)self;
  return update_rate10 (env, 0, type);
}

/* 1 good, 2 low, 3 too low (Sensor.updateRateStatusForSensorType), 0 without a sensor or a rate scale. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getUpdateRateStatusForSensorType (JNIEnv *env, jobject self, jint type)
{
  jobject sensor = sensors_sensor_for_type (env, type);
  jint r;

  (void)self;
  if (sensor == NULL)
    return 0;
  r = (*env)->CallIntMethod (env, sensor, sensors_method (env, SENSOR_CLS, "updateRateStatusForSensorType", "(I)I"), type);
  return gl_check_exception (env) ? 0 : r;
}

/* The sensor list index (one entry per sensor and mode, as getSensorName counts) of the connected sensor of the type,
   0xFFFF when none is connected. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getConnectedSensorIndex (JNIEnv *env, jobject self, jint type)
{
  jobject manager = sensors_java_manager (env), connected, list;
  jint index = 0, n, i;

  (void)self;
  if (manager == NULL)
    return NO_SENSOR;
  connected = manager_sensor (env, manager, "connectedSensorForType", type);
  list = (*env)->GetObjectField (env, manager, (*env)->GetFieldID (env, gl_class (env, MANAGER_CLS), "registeredSensors", "Ljava/util/Vector;"));
  if (connected == NULL || list == NULL)
    return NO_SENSOR;
  n = (*env)->CallIntMethod (env, list, sensors_method (env, "java/util/Vector", "size", "()I"));
  for (i = 0; i < n && !gl_check_exception (env); i++)
    {
      jobject s = (*env)->CallObjectMethod (env, list, sensors_method (env, "java/util/Vector", "get", "(I)Ljava/lang/Object;"), i);

      if ((*env)->IsSameObject (env, s, connected))
        return index + (*env)->GetIntField (env, s, (*env)->GetFieldID (env, gl_class (env, SENSOR_CLS), "currentMode", "I"));
      index += sensors_call_int (env, s, SENSOR_CLS, "numSensorModes");
      (*env)->DeleteLocalRef (env, s);
    }
  return NO_SENSOR;
}

/* ---- Fixes: the live GPS fix ---- */

static const GPSFix *live_fix (void)
{
  struct Fixes *fixes = fixes_instance ();

  return fixes->hasGPS && gpsfix_has_fix (&fixes->fused.gpsFix) ? &fixes->fused.gpsFix : NULL;
}

/* Ticks (Timer.CurrentTicks) when the live GPS fix came; the invalid time before the first one. */
JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getTimRealtimeGPSFix (JNIEnv *env, jobject self)
{
  struct Fixes *fixes = fixes_instance ();

  (void)env, (void)self;
  return fixes->hasGPS ? fixes->gpsTicks : GL_INVALID_TIME;
}

/* Speed over ground in knots x 10 (a knot is 1.852 km/h), 0 without a fix. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getNauticSpeed10 (JNIEnv *env, jobject self)
{
  const GPSFix *fix = live_fix ();

  (void)env, (void)self;
  return fix != NULL ? (jint)lround (fix->gpsSpeed10 / 1.852) : 0;
}

/* Course over ground in 1/10 degree, -32768 without a fix. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getNauticCourse10 (JNIEnv *env, jobject self)
{
  const GPSFix *fix = live_fix ();

  (void)env, (void)self;
  return fix != NULL ? fix->direction10 : -32768;
}

/* The live fix's quality as GPSFixType.getQuality gives it (4 estimated, 1 poor, 2 fair, 3 good); 0 without a fix. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getCurrentQuality (JNIEnv *env, jobject self)
{
  const GPSFix *fix = live_fix ();

  (void)env, (void)self;
  if (fix == NULL)
    return 0;
  if (fix->positioning == 3)
    return 4;
  if ((fix->satellites != 0 && fix->satellites < 4) || fix->positioning == 0)
    return 1;
  if ((fix->satellites != 0 && fix->satellites < 7) || fix->positioning == 1)
    return 2;
  return 3;
}

/* ---- slope: height change over distance between fixes at least SLOPE_BASE10 apart, smoothed ---- */

#define SLOPE_BASE10 200 /* 20 m: below that the heights' noise outweighs the climb */

#define SLOPE_GAP_SECONDS 10 /* a longer gap between fixes, or a jump of more than 1 km, starts the slope anew */

static struct {
  bool valid, hasSlope;
  GPSCoordinate pos;
  int32_t height10;
  int64_t recSeconds; /* of the newest fix */
  int32_t slope10;    /* 1/10 percent */
} slope;

int16_t fixes_note_slope (const GPSFix *fix)
{
  double distance10;
  int32_t raw;
  int64_t gap = fix->recSeconds - slope.recSeconds;

  if (!gpsfix_has_fix (fix))
    return (int16_t)slope.slope10;
  slope.recSeconds = fix->recSeconds;
  distance10 = slope.valid ? geo_distance10 (&slope.pos, &fix->pos) : 0;
  if (!slope.valid || gap < 0 || gap > SLOPE_GAP_SECONDS || distance10 > 10000)
    {
      slope.valid = true;
      slope.hasSlope = false;
      slope.slope10 = 0;
      slope.pos = fix->pos;
      slope.height10 = fix->height10;
      return 0;
    }
  if (distance10 < SLOPE_BASE10)
    return (int16_t)slope.slope10;
  raw = (int32_t)lround ((fix->height10 - slope.height10) * 1000.0 / distance10);
  slope.slope10 = slope.hasSlope ? (3 * slope.slope10 + raw) / 4 : raw; /* flattened: a quarter of each new step */
  slope.hasSlope = true;
  slope.pos = fix->pos;
  slope.height10 = fix->height10;
  if (slope.slope10 > 32767)
    slope.slope10 = 32767;
  if (slope.slope10 < -32767)
    slope.slope10 = -32767;
  return (int16_t)slope.slope10;
}

JNIEXPORT jshort JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getSlopeFlattened10 (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return live_fix () != NULL ? (jshort)slope.slope10 : 0;
}

/* ---- heights of a lap for its calories (HeightCaloriesDashboardItem) ---- */

/* Adds a height (1/10 m) at a distance (1/10 m) of the lap to the calories' height history; the time is not needed. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Fixes_addHeightForDistanceAndTicks (JNIEnv *env, jobject self, jint height10, jlong distance10,
                                                                                            jlong ticks)
{
  (void)env, (void)self, (void)ticks;
  fixes_calories_add_height (height10, distance10);
}

/* ---- the sun over the live position now ---- */

/* The sun's azimuth (degrees from north, clockwise) and elevation (degrees) at the live fix's position now (the
   low-precision solar coordinates of the Astronomical Almanac); true while it is above the horizon (elevation above
   -0.833 degrees, refraction and the sun's radius). False without a fix. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getSun (JNIEnv *env, jobject self, jobject outAzimuth, jobject outElevation)
{
  const double rad = M_PI / 180.0;
  const GPSFix *fix = live_fix ();
  double d, g, q, l, e, ra, dec, lst, ha, lat, el, az;

  (void)self;
  if (fix == NULL)
    return JNI_FALSE;
  d = time (NULL) / 86400.0 + 2440587.5 - 2451545.0; /* days since J2000.0 */
  g = (357.529 + 0.98560028 * d) * rad;
  q = 280.459 + 0.98564736 * d;
  l = (q + 1.915 * sin (g) + 0.020 * sin (2 * g)) * rad;
  e = (23.439 - 0.00000036 * d) * rad;
  ra = atan2 (cos (e) * sin (l), cos (l));
  dec = asin (sin (e) * sin (l));
  lst = fmod (280.46061837 + 360.98564736629 * d + fix->pos.longitude, 360.0) * rad;
  ha = lst - ra;
  lat = fix->pos.latitude * rad;
  el = asin (sin (lat) * sin (dec) + cos (lat) * cos (dec) * cos (ha));
  az = atan2 (-sin (ha), tan (dec) * cos (lat) - sin (lat) * cos (ha)) / rad;
  if (az < 0)
    az += 360.0;
  gl_out_int (env, outAzimuth, (jint)lround (az));
  gl_out_int (env, outElevation, (jint)lround (el / rad));
  return el / rad > -0.833;
}
