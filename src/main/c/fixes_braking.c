/* Braking of GPSLibrary: the braking ratio of a recorded fix that
   the video dashboard shows. */
#include "gpslib.h"

/* The brake pressure of a record in percent of the highest one (maxBrakePressureI50, 1/50 bar); 0 without one. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getBrakingRatio100__Lcom_obrivik_gpslibrary_model_GPSRecordType_2I (JNIEnv *env, jobject self,
                                                                                                                                 jobject record, jint maxBrakePressureI50)
{
  jobject obd;
  jint pressure;

  (void)self;
  if (record == NULL || maxBrakePressureI50 <= 0)
    return 0;
  obd = (*env)->GetObjectField (env, record, (*env)->GetFieldID (env, (*env)->GetObjectClass (env, record), "obdFix", "L" GL_PKG "model/OBDFixType;"));
  if (obd == NULL)
    return 0;
  pressure = (*env)->GetShortField (env, obd, (*env)->GetFieldID (env, (*env)->GetObjectClass (env, obd), "brakePressureI50", "S"));
  return pressure > 0 ? pressure * 100 / maxBrakePressureI50 : 0;
}
