/* Sensor list of GPSLibrary: the Java SensorsManager that the library makes at its start, and the Sensors natives that list its sensors (one entry per sensor and mode). */
#include <stdio.h>
#include <string.h>
#include "gpslib.h"

/* SensorsManager.getInstance() holds the manager weakly: this global ref keeps the one the library made. */
static jobject manager;
static char manager_dir[512]; /* the files dir it was made for: a new data dir is a new start of the app */

JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getSensors (JNIEnv *env, jobject self);

static jmethodID method (JNIEnv *env, const char *cls, const char *name, const char *sig)
{
  jclass c = gl_class (env, cls);

  return c != NULL ? (*env)->GetMethodID (env, c, name, sig) : NULL;
}

/* A manager of an earlier start of the app (another data dir: the host started the app anew in this
   process) stops as its app would: its sensors close and it stops listening. */
void sensors_retire_stale_manager (JNIEnv *env)
{
  const char *dir = gl_files_dir ();
  jclass center = gl_class (env, GL_PKG "model/GPSNotificationCenter");
  jobject old = manager;
  jmethodID shared;

  if (old == NULL || dir == NULL || strcmp (dir, manager_dir) == 0 || center == NULL)
    return;
  manager = NULL; /* what its closing sensors notify may ask for the sensor set again */
  (*env)->CallVoidMethod (env, old, method (env, GL_PKG "sensors/SensorsManager", "inactivateSensors", "()V"));
  gl_check_exception (env);
  (*env)->CallVoidMethod (env, old, method (env, GL_PKG "sensors/SensorsManager", "unregisterAllSensors", "()V"));
  gl_check_exception (env);
  shared = (*env)->GetStaticMethodID (env, center, "sharedNotificationCenter", "()L" GL_PKG "model/GPSNotificationCenter;");
  (*env)->CallVoidMethod (env, (*env)->CallStaticObjectMethod (env, center, shared),
                          method (env, GL_PKG "model/GPSNotificationCenter", "removeListenerForNotification",
                                  "(L" GL_PKG "model/GPSNotificationCenter$GPSNotificationListener;)V"),
                          old);
  gl_check_exception (env);
  (*env)->DeleteGlobalRef (env, old);
}

/* Called by initializeGPSLibrary: makes the manager with the sensor set and starts its communication,
   once per start of the app (a restore's shutdown and initialize keep it). */
void sensors_module_init (void)
{
  JNIEnv *env = gl_env ();
  const char *dir = gl_files_dir ();
  jobject sensors, m;
  jmethodID ctor;

  sensors_retire_stale_manager (env);
  if (manager != NULL)
    return;
  sensors = Java_com_obrivik_gpslibrary_model_Fixes_getSensors (env, NULL);
  ctor = method (env, GL_PKG "sensors/SensorsManager", "<init>", "(L" GL_PKG "model/Sensors;)V");
  if (ctor == NULL || sensors == NULL)
    {
      gl_check_exception (env);
      return;
    }
  m = (*env)->NewObject (env, gl_class (env, GL_PKG "sensors/SensorsManager"), ctor, sensors);
  if (gl_check_exception (env) || m == NULL)
    return;
  manager = (*env)->NewGlobalRef (env, m);
  snprintf (manager_dir, sizeof manager_dir, "%s", dir != NULL ? dir : "");
  (*env)->CallBooleanMethod (env, m, method (env, GL_PKG "sensors/SensorsManager", "startCommunication", "()Z"));
  gl_check_exception (env);
}

/* Sensor and mode of list entry `index` (a local ref, NULL when there is none). */
static jobject entry (JNIEnv *env, int index, int *mode)
{
  jclass cls = gl_class (env, GL_PKG "sensors/SensorsManager");
  jfieldID fid = cls != NULL ? (*env)->GetFieldID (env, cls, "registeredSensors", "Ljava/util/Vector;") : NULL;
  jobject list = manager != NULL && fid != NULL ? (*env)->GetObjectField (env, manager, fid) : NULL;
  jint n, i;

  if (list == NULL || index < 0)
    {
      gl_check_exception (env);
      return NULL;
    }
  n = (*env)->CallIntMethod (env, list, method (env, "java/util/Vector", "size", "()I"));
  for (i = 0; i < n; i++)
    {
      jobject sensor = (*env)->CallObjectMethod (env, list, method (env, "java/util/Vector", "get", "(I)Ljava/lang/Object;"), i);
      jint modes = (*env)->CallIntMethod (env, sensor, method (env, GL_PKG "sensors/Sensor", "numSensorModes", "()I"));

      if (gl_check_exception (env))
        return NULL;
      if (index < modes)
        {
          *mode = index;
          return sensor;
        }
      index -= modes;
      (*env)->DeleteLocalRef (env, sensor);
    }
  return NULL;
}

/* The first type of a sensor (1 GPS, 2 acceleration, 3 OBD, 4 video, 5 environment, 6 TPMS), 0 if none. */
static jint first_type (JNIEnv *env, jobject sensor)
{
  jclass cls = gl_class (env, GL_PKG "sensors/Sensor");
  jintArray types = (*env)->GetObjectField (env, sensor, (*env)->GetFieldID (env, cls, "types", "[I"));
  jint type = 0;

  if (types != NULL && (*env)->GetArrayLength (env, types) > 0)
    (*env)->GetIntArrayRegion (env, types, 0, 1, &type);
  return type;
}

static jboolean entry_boolean (JNIEnv *env, jint index, const char *name)
{
  int mode;
  jobject sensor = entry (env, index, &mode);
  jboolean r = sensor != NULL && (*env)->CallBooleanMethod (env, sensor, method (env, GL_PKG "sensors/Sensor", name, "(I)Z"), mode);

  gl_check_exception (env);
  return r;
}

static jobject entry_object (JNIEnv *env, jint index, const char *name, const char *sig, bool withType)
{
  int mode;
  jobject sensor = entry (env, index, &mode), r = NULL;
  jmethodID mid = sensor != NULL ? method (env, GL_PKG "sensors/Sensor", name, sig) : NULL;

  if (mid != NULL)
    r = withType ? (*env)->CallObjectMethod (env, sensor, mid, mode, first_type (env, sensor)) : (*env)->CallObjectMethod (env, sensor, mid, mode);
  if (gl_check_exception (env))
    return NULL;
  return r;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getNumSensors (JNIEnv *env, jobject self)
{
  int mode, n = 0;
  jobject sensor;

  (void)self;
  while ((sensor = entry (env, n, &mode)) != NULL)
    {
      (*env)->DeleteLocalRef (env, sensor);
      n++;
    }
  return n;
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getSensorName (JNIEnv *env, jobject self, jint index)
{
  (void)self;
  return entry_object (env, index, "nameWithModeAndSensorType", "(II)Ljava/lang/String;", true);
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getSensorStatusDescription (JNIEnv *env, jobject self, jint index)
{
  (void)self;
  return entry_object (env, index, "sensorStatusWithModeAndSensorType", "(II)Ljava/lang/String;", true);
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getSensorTechnicalDescription (JNIEnv *env, jobject self, jint index)
{
  (void)self;
  return entry_object (env, index, "sensorInformationStringWithModeAndSensorType", "(II)Ljava/lang/String;", true);
}

JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getSensorConfiguration (JNIEnv *env, jobject self, jint index)
{
  (void)self;
  return entry_object (env, index, "sensorConfigurationForMode", "(I)L" GL_PKG "model/SensorConfiguration;", false);
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getSensorType (JNIEnv *env, jobject self, jint index)
{
  int mode;
  jobject sensor = entry (env, index, &mode);

  (void)self;
  return sensor != NULL ? first_type (env, sensor) : 0;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getSensorConnected (JNIEnv *env, jobject self, jint index)
{
  (void)self;
  return entry_boolean (env, index, "connectedWithMode");
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getSensorAvailable (JNIEnv *env, jobject self, jint index)
{
  (void)self;
  return entry_boolean (env, index, "availableWithMode");
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getSensorSupportedInAppEdition (JNIEnv *env, jobject self, jint index)
{
  (void)self;
  return entry_boolean (env, index, "sensorSupportedInAppEditionWithMode");
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Sensors_sensorCanBeDeleted (JNIEnv *env, jobject self, jint index)
{
  (void)self;
  return entry_boolean (env, index, "sensorCanBeDeletedForMode");
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Sensors_deleteSensor (JNIEnv *env, jobject self, jint index)
{
  int mode;
  jobject sensor = entry (env, index, &mode);

  (void)self;
  if (sensor != NULL)
    (*env)->CallVoidMethod (env, sensor, method (env, GL_PKG "sensors/Sensor", "deleteSensorWithMode", "(I)V"), mode);
  gl_check_exception (env);
}

/* A sensor's configuration was edited (the sensor dialog): the sensor applies it. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Sensors_sensorConfigurationChanged (JNIEnv *env, jobject self, jint index)
{
  int mode;
  jobject sensor = entry (env, index, &mode);

  (void)self;
  if (sensor != NULL)
    (*env)->CallVoidMethod (env, sensor, method (env, GL_PKG "sensors/Sensor", "configurationChangedForMode", "(I)V"), mode);
  gl_check_exception (env);
}

/* Rebuilds the sensor list and reconnects (the list's Refresh); false when there is no manager or no sensor support. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Sensors_restartCommunication (JNIEnv *env, jobject self)
{
  jboolean r;

  (void)self;
  if (manager == NULL)
    return JNI_FALSE;
  r = (*env)->CallBooleanMethod (env, manager, method (env, GL_PKG "sensors/SensorsManager", "restartCommunication", "()Z"));
  return gl_check_exception (env) ? JNI_FALSE : r;
}

/* A string of the OBD sensor in use (SensorsManager.obdSensor()); null without one. */
static jstring obd_string (JNIEnv *env, const char *name)
{
  jobject obd = manager != NULL ? (*env)->CallObjectMethod (env, manager, method (env, GL_PKG "sensors/SensorsManager", "obdSensor",
                                                                                  "()L" GL_PKG "sensors/OBDSensor;")) : NULL;
  jstring r = NULL;

  if (obd != NULL && !gl_check_exception (env))
    r = (*env)->CallObjectMethod (env, obd, method (env, GL_PKG "sensors/OBDSensor", name, "()Ljava/lang/String;"));
  return gl_check_exception (env) ? NULL : r;
}

/* The vehicle identification number the OBD sensor read, null when none. */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getVIN (JNIEnv *env, jobject self)
{
  (void)self;
  return obd_string (env, "vinString");
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getSVIN (JNIEnv *env, jobject self)
{
  (void)self;
  return obd_string (env, "svinString");
}

/* For the sensor status natives (sensors_status.c): the sensor of list entry `index` and its mode. */
jobject sensors_entry (JNIEnv *env, int index, int *mode)
{
  return entry (env, index, mode);
}
