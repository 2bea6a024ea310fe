/* Sensor status of GPSLibrary: the Sensors natives that every
   screen's status reads, answered by the sensors of the app's SensorsManager. */
#include <stdlib.h>
#include "gpslib.h"
#include "sensors_access.h"

#define SENSOR_CLS SENSORS_JPKG "Sensor"
#define GPS_CLS SENSORS_JPKG "GPSSensor"
#define OBD_CLS SENSORS_JPKG "OBDSensor"

jobject sensors_entry (JNIEnv *env, int index, int *mode); /* sensorsmanager.c */

/* The GPS sensor delivers NMEA sentences (fix quality and satellites come from them). */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Sensors_sensorSupportsNMEA__ (JNIEnv *env, jobject self)
{
  (void)self;
  return sensors_call_boolean (env, sensors_sensor_for_type (env, 1), GPS_CLS, "supportsNMEA");
}

/* The GPS sensor reports its satellites (else their number is estimated from the fix). */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Sensors_hasSatellitesStatus (JNIEnv *env, jobject self)
{
  (void)self;
  return sensors_call_boolean (env, sensors_sensor_for_type (env, 1), GPS_CLS, "supportsSatellites");
}

/* The GPS receiver is busy delivering: its sensor has received data. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getReceiverBusy (JNIEnv *env, jobject self)
{
  (void)self;
  return sensors_call_boolean (env, sensors_sensor_for_type (env, 1), GPS_CLS, "hasBytesReceived");
}

/* The name of the GPS source in use (the status line and the support mail); null without a GPS sensor. */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getDescription (JNIEnv *env, jobject self)
{
  (void)self;
  return sensors_call_object (env, sensors_sensor_for_type (env, 1), GPS_CLS, "sourceName", "()Ljava/lang/String;");
}

/* A method of list entry `index`'s sensor taking its mode (withMode) or nothing; false when there is no entry. */
static jboolean entry_call_boolean (JNIEnv *env, jint index, const char *name, bool withMode)
{
  int mode;
  jobject s = sensors_entry (env, index, &mode);
  jboolean r = JNI_FALSE;

  if (s != NULL && withMode)
    r = (*env)->CallBooleanMethod (env, s, sensors_method (env, SENSOR_CLS, name, "(I)Z"), mode);
  else if (s != NULL)
    r = sensors_call_boolean (env, s, SENSOR_CLS, name);
  return gl_check_exception (env) ? JNI_FALSE : r;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getSensorEnabled (JNIEnv *env, jobject self, jint index)
{
  (void)self;
  return entry_call_boolean (env, index, "enabledWithMode", true);
}

/* The sensor is an external device (not one of the phone's own). */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getSensorExternal (JNIEnv *env, jobject self, jint index)
{
  (void)self;
  return entry_call_boolean (env, index, "external", false);
}

/* How many peripherals the sensor combines (0 when there is no such entry). */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getSensorNumPeripherals (JNIEnv *env, jobject self, jint index)
{
  int mode;

  (void)self;
  return sensors_call_int (env, sensors_entry (env, index, &mode), SENSOR_CLS, "numPeripherals");
}

/* An external sensor of this type (1 GPS, 3 OBD, ...) delivered a fix within the last hour. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Sensors_hadExternalSensorConnected (JNIEnv *env, jobject self, jint type)
{
  jobject m = sensors_java_manager (env);
  jboolean r = m != NULL && (*env)->CallBooleanMethod (env, m, sensors_method (env, SENSORS_JPKG "SensorsManager", "hadExternalSensorConnected", "(I)Z"), type);

  (void)self;
  return gl_check_exception (env) ? JNI_FALSE : r;
}

/* The bytes the sensor of entry `index` sends to its device at its next connect, for its mode. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Sensors_setSensorInitialization (JNIEnv *env, jobject self, jint index, jbyteArray bytes)
{
  int mode;
  jobject s = sensors_entry (env, index, &mode);

  (void)self;
  if (s != NULL)
    (*env)->CallVoidMethod (env, s, sensors_method (env, SENSOR_CLS, "setInitializationSequenceForMode", "([BI)V"), bytes, mode);
  gl_check_exception (env);
}

/* The speed and cadence sensor UUID of the OBD sensor in use, and its name into `name`; null without one. */
JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getSpeedAndCadenceSensorUUID (JNIEnv *env, jobject self, jobject name)
{
  jobject s = sensors_sensor_for_type (env, 3);
  jobject uuid = sensors_call_object (env, s, OBD_CLS, "speedAndCadenceSensorUUID", "()L" GL_PKG "utility/UUID128;");
  jstring sensorName = NULL;

  (void)self;
  if (s != NULL)
    sensorName = (*env)->CallObjectMethod (env, s, sensors_method (env, SENSOR_CLS, "nameForSensorType", "(I)Ljava/lang/String;"), 3);
  if (gl_check_exception (env))
    sensorName = NULL;
  if (name != NULL)
    {
      char *utf = gl_utf8 (env, sensorName);

      gl_out_string (env, name, utf);
      free (utf);
    }
  return uuid;
}
