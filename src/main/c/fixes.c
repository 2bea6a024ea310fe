/* Fixes of GPSLibrary: the live fused fix state and its natives. */
#include <string.h>
#include "gpslib.h"
#include "fixes.h"
#include "prefs.h"
#include "acceleration.h"

static struct Fixes fixes_object;
static bool fixes_ready;

struct Fixes *fixes_instance (void)
{
  if (!fixes_ready)
    {
      memset (&fixes_object, 0, sizeof fixes_object);
      record_reset (&fixes_object.fused);
      fixes_ready = true;
    }
  return &fixes_object;
}

void fixes_module_init (void)
{
  fixes_instance ();
}

/* The live state does not outlive the library. */
void fixes_module_shutdown (void)
{
  fixes_ready = false;
  fixes_trip_reset ();
}

bool gpsfix_has_fix (const GPSFix *fix)
{
  return fix->recSeconds != 0 && (fix->pos.latitude != 0.0 || fix->pos.longitude != 0.0) && fix->positioning != 0;
}

bool obdfix_has_fix (const OBDFix *fix)
{
  return fix->rpm1 > 0 || fix->fixType != 0;
}

int32_t fixes_speed10 (const GPSFix *gps, const OBDFix *obd)
{
  if (gps != NULL && gpsfix_has_fix (gps))
    return gps->gpsSpeed10;
  if (obd != NULL && obdfix_has_fix (obd))
    return obd->obdSpeed10;
  return 0;
}

void fixes_queue_gps (struct Fixes *fixes, const GPSFix *fix)
{
  fixes->fused.gpsFix = *fix;
  fixes->hasGPS = true;
  fixes->gpsTicks = gl_ticks_now ();
  fixes->gpsCount++;
  int16_t slope10 = fixes_note_slope (fix);
  /* the top slope counts from 40 km/h, where the GPS screen shows the slope */
  prefs_note_fix (fix, fix->gpsSpeed10 >= 400 ? slope10 : 0);
  fixes_trip_take (fix);
}

void fixes_queue_acceleration (struct Fixes *fixes, const AccelerationFix *fix)
{
  fixes->fused.accelerationFix = *fix;
  acceleration_note_fix (fix);
}

void fixes_queue_obd (struct Fixes *fixes, const OBDFix *fix)
{
  fixes->fused.obdFix = *fix;
  fixes->hasOBD = true;
}

void fixes_queue_tpms (struct Fixes *fixes, const TPMSFix *fix)
{
  fixes->fused.tpmsFix = *fix;
}

static struct Fixes *self_fixes (JNIEnv *env, jobject self)
{
  struct Fixes *fixes = GL_PEER (env, self, struct Fixes);

  return fixes != NULL ? fixes : fixes_instance ();
}

/* ---- natives ---- */

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getSpeed__Lcom_obrivik_gpslibrary_model_GPSFixType_2Lcom_obrivik_gpslibrary_model_OBDFixType_2 (
  JNIEnv *env, jclass cls, jobject gpsFix, jobject obdFix)
{
  GPSFix gps;
  OBDFix obd;

  (void)cls;
  gpsfix_reset (&gps);
  memset (&obd, 0, sizeof obd);
  gpsfix_from_java (env, gpsFix, &gps);
  obdfix_from_java (env, obdFix, &obd);
  return fixes_speed10 (gpsFix != NULL ? &gps : NULL, obdFix != NULL ? &obd : NULL);
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getSpeed__ (JNIEnv *env, jobject self)
{
  struct Fixes *fixes = self_fixes (env, self);

  return fixes_speed10 (fixes->hasGPS ? &fixes->fused.gpsFix : NULL, fixes->hasOBD ? &fixes->fused.obdFix : NULL);
}

/* The newest GPS fix, null before the first one came. */
JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getRealtimeGPSFix (JNIEnv *env, jobject self)
{
  struct Fixes *fixes = self_fixes (env, self);

  return fixes->hasGPS ? gpsfix_new (env, &fixes->fused.gpsFix) : NULL;
}
