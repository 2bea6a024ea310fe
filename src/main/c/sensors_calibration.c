/* Sensor calibration and magnetic direction of GPSLibrary: the
   Sensors natives hand them to the acceleration sensor that the Java SensorsManager selected (its AccelerationSensor
   interface: the calibration matrix, its steps and the magnetometer live with the sensor that reads the device). */
#include <string.h>
#include "gpslib.h"

#define MANAGER GL_PKG "sensors/SensorsManager"
#define ACC_SENSOR GL_PKG "sensors/AccelerationSensor"

/* Calibration statuses (AccelerationSensor.calibrationStatus()): the steps of a calibration, in order. */
static const char *const status_names[] = {
  "CalibrationStatusUncalibrated",       /* 0: reset, no sample yet */
  "CalibrationStatusTiltedLeft",         /* 1, 2: the device leans; standstill calibration is due */
  "CalibrationStatusTiltedRight",
  "CalibrationStatusReadyForStandStill", /* 3 */
  "CalibrationStatusNotStraight",        /* 4: standstill done; acceleration calibration needs straight driving */
  "CalibrationStatusReadyForAcceleration", /* 5 */
  "CalibrationStatusCalibrated",         /* 6 */
  "CalibrationStatusLocked",             /* 7: calibrated and kept over resets that respect the lock */
};

/* The acceleration sensor the app's SensorsManager selected (a local ref), NULL when there is none. */
static jobject acceleration_sensor (JNIEnv *env)
{
  jclass cls = gl_class (env, MANAGER);
  jmethodID get = cls != NULL ? (*env)->GetStaticMethodID (env, cls, "getInstance", "()L" MANAGER ";") : NULL;
  jmethodID sensor = cls != NULL ? (*env)->GetMethodID (env, cls, "accelerationSensor", "()L" ACC_SENSOR ";") : NULL;
  jobject manager = get != NULL && sensor != NULL ? (*env)->CallStaticObjectMethod (env, cls, get) : NULL;
  jobject r = NULL;

  if ((*env)->ExceptionCheck (env))
    {
      (*env)->ExceptionClear (env); /* no manager was made yet */
      return NULL;
    }
  if (manager != NULL)
    {
      r = (*env)->CallObjectMethod (env, manager, sensor);
      (*env)->DeleteLocalRef (env, manager);
    }
  return gl_check_exception (env) ? NULL : r;
}

/* Calls a method of the acceleration sensor: void (sig "()V" or "(Z)V", with arg), int or boolean; def without a sensor. */
static jint call_sensor (JNIEnv *env, const char *name, const char *sig, jboolean arg, jint def)
{
  jobject s = acceleration_sensor (env);
  jmethodID mid = s != NULL ? (*env)->GetMethodID (env, gl_class (env, ACC_SENSOR), name, sig) : NULL;
  jint r = def;
  char ret = sig[strlen (sig) - 1];

  if (mid != NULL)
    {
      if (ret == 'I')
        r = (*env)->CallIntMethod (env, s, mid);
      else if (ret == 'Z')
        r = (*env)->CallBooleanMethod (env, s, mid);
      else if (sig[1] == 'Z')
        (*env)->CallVoidMethod (env, s, mid, arg);
      else
        (*env)->CallVoidMethod (env, s, mid);
    }
  if (s != NULL)
    (*env)->DeleteLocalRef (env, s);
  return gl_check_exception (env) ? def : r;
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Sensors_CalibrationStatusTypeString (JNIEnv *env, jclass cls, jint status)
{
  (void)cls;
  if (status < 0 || status >= (jint)(sizeof status_names / sizeof status_names[0]))
    return gl_jstrf (env, "CalibrationStatus(%d)", (int)status);
  return gl_jstr (env, status_names[status]);
}

/* Calibrated (6) or calibrated and locked (7). */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Sensors_isCalibratedStatus (JNIEnv *env, jclass cls, jint status)
{
  (void)env, (void)cls;
  return status == 6 || status == 7;
}

/* The acceleration sensor's calibration status; 0 (uncalibrated) without one. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getCalibrationStatus (JNIEnv *env, jobject self)
{
  (void)self;
  return call_sensor (env, "calibrationStatus", "()I", JNI_FALSE, 0);
}

/* Starts the calibration anew; with checkLock a locked calibration stays. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Sensors_calibrateReset (JNIEnv *env, jobject self, jboolean checkLock)
{
  (void)self;
  call_sensor (env, "calibrateReset", "(Z)V", checkLock, 0);
}

/* Keeps the finished calibration (status 6 becomes 7) over later resets that respect the lock. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Sensors_calibrateLock (JNIEnv *env, jobject self)
{
  (void)self;
  call_sensor (env, "calibrateLock", "()V", JNI_FALSE, 0);
}

/* The standstill step: the device's rest position gives the vertical (forced: now, from a reset). */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Sensors_calibrateStandstill (JNIEnv *env, jobject self, jboolean force)
{
  (void)self;
  call_sensor (env, "calibrateStandstillForced", "(Z)V", force, 0);
}

/* The acceleration step: speeding up straight ahead gives the driving direction (forced: also while not straight). */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Sensors_calibrateAcceleration (JNIEnv *env, jobject self, jboolean force)
{
  (void)self;
  call_sensor (env, "calibrateAccelerationForced", "(Z)V", force, 0);
}

/* True when an acceleration sensor is connected. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Sensors_sensorsSupportAcceleration (JNIEnv *env, jobject self)
{
  jobject s = acceleration_sensor (env);
  jboolean r = JNI_FALSE;

  (void)self;
  if (s != NULL)
    {
      r = (*env)->CallBooleanMethod (env, s, (*env)->GetMethodID (env, gl_class (env, GL_PKG "sensors/Sensor"), "connected", "()Z"));
      (*env)->DeleteLocalRef (env, s);
    }
  return gl_check_exception (env) ? JNI_FALSE : r;
}

/* True when the acceleration sensor has a magnetometer. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Sensors_sensorsSupportMagneticDirection (JNIEnv *env, jobject self)
{
  (void)self;
  return (jboolean)call_sensor (env, "sensorsSupportMagneticDirection", "()Z", JNI_FALSE, JNI_FALSE);
}

/* Switches the magnetometer's readings on or off (they cost power, so only a magnetic display wants them). */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Sensors_setMagneticDirectionEnabled (JNIEnv *env, jobject self, jboolean enabled)
{
  (void)self;
  call_sensor (env, "setMagneticDirectionEnabled", "(Z)V", enabled, 0);
}

/* The magnetic direction (1/10 degree, 0 = magnetic north) the device points to; -32768 when there is no
   recent reading (no magnetometer, switched off, or older than a second). */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getMagneticDirection10 (JNIEnv *env, jobject self)
{
  (void)self;
  return call_sensor (env, "magneticDirection10", "()I", JNI_FALSE, -32768);
}
