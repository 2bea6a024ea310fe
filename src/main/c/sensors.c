/* Sensors of GPSLibrary: the sensor set's handle and the fixes it queues. */
#include "gpslib.h"
#include "fixes.h"
#include "lapengine.h"

/* The sensor set of the live state (Fixes.getSensors()). */
struct Sensors {
  struct Fixes *fixes;
  jobject javaObject;
};

static struct Sensors sensors_object;

void sensors_retire_stale_manager (JNIEnv *env); /* sensorsmanager.c */
void sensors_progress_update_rate (JNIEnv *env, int type); /* sensors_gps.c */

JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getSensors (JNIEnv *env, jobject self)
{
  (void)self;
  sensors_retire_stale_manager (env);
  sensors_object.fixes = fixes_instance ();
  return gl_singleton (env, &sensors_object.javaObject, GL_PKG "model/Sensors", &sensors_object);
}

/* A sensor's fix (SensorsManager.queueFixForSensorWithTypeAtTime) goes into the live state by its sensor type
   (a GPS fix also to the lap timing's queue): 1 GPS, 2 acceleration, 3 OBD, 6 TPMS. False for a fix of another type or none. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Sensors_queueFix (JNIEnv *env, jobject self, jint sensorType, jlong ticks,
                                                                               jobject fix)
{
  struct Fixes *fixes = fixes_instance ();

  (void)self;
  if (fix == NULL)
    return JNI_FALSE;
  sensors_progress_update_rate (env, sensorType);
  switch (sensorType)
    {
    case 1:
      {
        GPSFix f;

        gpsfix_reset (&f);
        gpsfix_from_java (env, fix, &f);
        fixes_queue_gps (fixes, &f);
        lap_queue_gps (&f, ticks);
        return JNI_TRUE;
      }
    case 2:
      {
        AccelerationFix f = fixes->fused.accelerationFix;

        accfix_from_java (env, fix, &f);
        fixes_queue_acceleration (fixes, &f);
        return JNI_TRUE;
      }
    case 3:
      {
        OBDFix f = fixes->fused.obdFix;

        obdfix_from_java (env, fix, &f);
        fixes_queue_obd (fixes, &f);
        return JNI_TRUE;
      }
    case 6:
      {
        TPMSFix f = fixes->fused.tpmsFix;

        tpmsfix_from_java (env, fix, &f);
        fixes_queue_tpms (fixes, &f);
        return JNI_TRUE;
      }
    default:
      return JNI_FALSE;
    }
}

/* True once an OBD fix came. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Sensors_sensorsSupportOBD (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return fixes_instance ()->hasOBD;
}

/* The newest OBD fix, null before the first one. */
JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getCurrentOBDFix (JNIEnv *env, jobject self)
{
  struct Fixes *fixes = fixes_instance ();

  (void)self;
  return fixes->hasOBD ? obdfix_new (env, &fixes->fused.obdFix) : NULL;
}

/* True once an OBD fix came (as Sensors.sensorsSupportOBD). */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Fixes_sensorsSupportOBD (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return fixes_instance ()->hasOBD;
}
