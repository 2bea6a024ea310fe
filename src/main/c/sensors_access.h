/* Access to the Java sensors of GPSLibrary: the Sensors natives ask
   the sensor that serves a sensor type (1 GPS, 2 acceleration, 3 OBD, 5 environment, 6 TPMS) through the app's
   SensorsManager. Defined in sensors_gps.c. */
#ifndef SENSORS_ACCESS_H
#define SENSORS_ACCESS_H

#include <jni.h>

/* SensorsManager.getInstance(), NULL before one was made (local ref). */
jobject sensors_java_manager (JNIEnv *env);
/* The connected sensor of the type, else the one the manager selected for it; NULL when none (local ref). */
jobject sensors_sensor_for_type (JNIEnv *env, int type);
/* A method of a class in FindClass form (NULL and no pending exception when missing). */
jmethodID sensors_method (JNIEnv *env, const char *cls, const char *name, const char *sig);
/* Calls of a no-argument method of a sensor; 0, false or NULL when the sensor is NULL or the call throws. */
jint sensors_call_int (JNIEnv *env, jobject sensor, const char *cls, const char *name);
jboolean sensors_call_boolean (JNIEnv *env, jobject sensor, const char *cls, const char *name);
jobject sensors_call_object (JNIEnv *env, jobject sensor, const char *cls, const char *name, const char *sig);
void sensors_call_void (JNIEnv *env, jobject sensor, const char *cls, const char *name);

#define SENSORS_JPKG "com/obrivik/gpslibrary/sensors/"

#endif
