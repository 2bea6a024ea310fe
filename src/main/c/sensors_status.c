/* Sensor status of GPSLibrary (the project's own native library, written here): the Sensors natives that every
   screen's status reads, answered by the sensors of the Java SensorsManager that the library made. */
#include <stdlib.h>
#include "gpslib.h"

jobject sensors_manager (void);                             /* sensorsmanager.c */
jobject sensors_entry (JNIEnv *env, int index, int *mode); /* sensorsmanager.c */

static jmethodID method (JNIEnv *env, const char *cls, const char *name, const char *sig)
{
  jclass c = gl_class (env, cls);

  return c != NULL ? (*env)->GetMethodID (env, c, name, sig) : NULL;
}

/* The sensor the manager selected for a kind ("gpsSensor", "obdSensor"); NULL when there is none. */
static jobject selected (JNIEnv *env, const char *getter, const char *type)
{
  jobject m = sensors_manager ();
  jmethodID mid = m != NULL ? method (env, GL_PKG "sensors/SensorsManager", getter, type) : NULL;
  jobject s = mid != NULL ? (*env)->CallObjectMethod (env, m, mid) : NULL;

  return gl_check_exception (env) ? NULL : s;
}

static jobject gps_sensor (JNIEnv *env)
{
  return selected (env, "gpsSensor", "()L" GL_PKG "sensors/GPSSensor;");
}

/* A boolean of the selected GPS sensor (false without one). */
static jboolean gps_boolean (JNIEnv *env, const char *name)
{
  jobject s = gps_sensor (env);
  jboolean r = s != NULL && (*env)->CallBooleanMethod (env, s, method (env, GL_PKG "sensors/GPSSensor", name, "()Z"));

  return gl_check_exception (env) ? JNI_FALSE : r;
}

/* The GPS sensor delivers NMEA sentences (fix quality and satellites come from them). */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Sensors_sensorSupportsNMEA__ (JNIEnv *env, jobject self)
{
  (void)self;
  return gps_boolean (env, "supportsNMEA");
}

/* The GPS sensor reports its satellites (else their number is estimated from the fix). */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Sensors_hasSatellitesStatus (JNIEnv *env, jobject self)
{
  (void)self;
  return gps_boolean (env, "supportsSatellites");
}

/* The GPS receiver is busy delivering: its sensor has received data. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getReceiverBusy (JNIEnv *env, jobject self)
{
  (void)self;
  return gps_boolean (env, "hasBytesReceived");
}

/* The name of the GPS source in use (the status line and the support mail); null without a GPS sensor. */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getDescription (JNIEnv *env, jobject self)
{
  jobject s = gps_sensor (env);
  jstring r = s != NULL ? (*env)->CallObjectMethod (env, s, method (env, GL_PKG "sensors/GPSSensor", "sourceName", "()Ljava/lang/String;")) : NULL;

  (void)self;
  return gl_check_exception (env) ? NULL : r;
}

/* A method of list entry `index`'s sensor taking its mode (withMode) or nothing; false when there is no entry. */
static jboolean entry_call_boolean (JNIEnv *env, jint index, const char *name, bool withMode)
{
  int mode;
  jobject s = sensors_entry (env, index, &mode);
  jboolean r = JNI_FALSE;

  if (s != NULL)
    r = withMode ? (*env)->CallBooleanMethod (env, s, method (env, GL_PKG "sensors/Sensor", name, "(I)Z"), mode)
                 : (*env)->CallBooleanMethod (env, s, method (env, GL_PKG "sensors/Sensor", name, "()Z"));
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
  jobject s = sensors_entry (env, index, &mode);
  jint r = s != NULL ? (*env)->CallIntMethod (env, s, method (env, GL_PKG "sensors/Sensor", "numPeripherals", "()I")) : 0;

  (void)self;
  return gl_check_exception (env) ? 0 : r;
}

/* An external sensor of this type (1 GPS, 3 OBD, ...) delivered a fix within the last hour. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Sensors_hadExternalSensorConnected (JNIEnv *env, jobject self, jint type)
{
  jobject m = sensors_manager ();
  jboolean r = m != NULL && (*env)->CallBooleanMethod (env, m, method (env, GL_PKG "sensors/SensorsManager", "hadExternalSensorConnected", "(I)Z"), type);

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
    (*env)->CallVoidMethod (env, s, method (env, GL_PKG "sensors/Sensor", "setInitializationSequenceForMode", "([BI)V"), bytes, mode);
  gl_check_exception (env);
}

/* The speed and cadence sensor UUID of the OBD sensor in use, and its name into `name`; null without one. */
JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getSpeedAndCadenceSensorUUID (JNIEnv *env, jobject self, jobject name)
{
  jobject s = selected (env, "obdSensor", "()L" GL_PKG "sensors/OBDSensor;");
  jobject uuid = NULL;
  jstring sensorName = NULL;

  (void)self;
  if (s != NULL)
    {
      uuid = (*env)->CallObjectMethod (env, s, method (env, GL_PKG "sensors/OBDSensor", "speedAndCadenceSensorUUID", "()L" GL_PKG "utility/UUID128;"));
      if (!gl_check_exception (env) && (*env)->IsInstanceOf (env, s, gl_class (env, GL_PKG "sensors/Sensor")))
        sensorName = (*env)->CallObjectMethod (env, s, method (env, GL_PKG "sensors/Sensor", "nameForSensorType", "(I)Ljava/lang/String;"), 3);
      if (gl_check_exception (env))
        sensorName = NULL;
    }
  if (name != NULL)
    {
      char *utf = gl_utf8 (env, sensorName);

      gl_out_string (env, name, utf);
      free (utf);
    }
  return uuid;
}
