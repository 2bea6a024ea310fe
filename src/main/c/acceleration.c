/* Acceleration of GPSLibrary (the project's own native library, written here): the live lateral and lineal
   acceleration that the acceleration sensor queues (Sensors.queueFix), its recent maximum, and the lean angle. */
#include <math.h>
#include "gpslib.h"
#include "fixes.h"
#include "acceleration.h"

#define ACC_NOT_APPLICABLE (-32768) /* PerformanceEngine.defaultSpeedRange: the screens show "-" */
#define ACC_MAX_SECONDS 10          /* getMaxAcceleration: the peak of the last seconds */

static struct {
  bool has;                       /* an acceleration fix came */
  AccelerationFix last;           /* the one noted last: the live state holds another once it was reset */
  int16_t peak[ACC_MAX_SECONDS];  /* the overall acceleration's peak of each of the last seconds */
  int64_t second[ACC_MAX_SECONDS];
} A;

void acceleration_note_fix (const AccelerationFix *fix)
{
  int64_t now = gl_ticks_now () / 100;
  int slot = (int)(now % ACC_MAX_SECONDS);
  int16_t overall = geo_overall_acceleration (fix->lateralAcceleration100, fix->linealAcceleration100);

  if (A.second[slot] != now)
    A.second[slot] = now, A.peak[slot] = overall;
  else if (overall > A.peak[slot])
    A.peak[slot] = overall;
  A.last = *fix;
  A.has = true;
}

/* The newest acceleration fix of the live state; NULL before the first one came (since the live state's start). */
static const AccelerationFix *current (void)
{
  const AccelerationFix *f = &fixes_instance ()->fused.accelerationFix;

  return A.has && f->lateralAcceleration100 == A.last.lateralAcceleration100 && f->linealAcceleration100 == A.last.linealAcceleration100
             && f->source == A.last.source ? f : NULL;
}

/* Lateral acceleration (g x 100, positive to the right) of the newest acceleration fix; -32768 before the first. */
JNIEXPORT jshort JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getLateralAcceleration (JNIEnv *env, jobject self)
{
  const AccelerationFix *f = current ();

  (void)env, (void)self;
  return f != NULL ? f->lateralAcceleration100 : ACC_NOT_APPLICABLE;
}

/* Lineal acceleration (g x 100, positive when speeding up) of the newest acceleration fix; -32768 before the first. */
JNIEXPORT jshort JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getLinealAcceleration (JNIEnv *env, jobject self)
{
  const AccelerationFix *f = current ();

  (void)env, (void)self;
  return f != NULL ? f->linealAcceleration100 : ACC_NOT_APPLICABLE;
}

/* The highest overall acceleration (g x 100) of the fixes of the last ACC_MAX_SECONDS seconds; 0 without any. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getMaxAcceleration (JNIEnv *env, jobject self)
{
  int64_t now = gl_ticks_now () / 100;
  int i, max = 0;

  (void)env, (void)self;
  for (i = 0; current () != NULL && i < ACC_MAX_SECONDS; i++)
    if (now - A.second[i] < ACC_MAX_SECONDS && A.peak[i] > max)
      max = A.peak[i];
  return max;
}

/* The newest acceleration fix, null before the first one came. */
JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getCurrentAccelerationFix (JNIEnv *env, jobject self)
{
  const AccelerationFix *f = current ();
  jclass cls = f != NULL ? gl_class (env, FIXTYPES_PKG "AccelerationFixType") : NULL;
  jmethodID ctor = cls != NULL ? (*env)->GetMethodID (env, cls, "<init>", "()V") : NULL;
  jobject fix = ctor != NULL ? (*env)->NewObject (env, cls, ctor) : NULL;

  (void)self;
  if (gl_check_exception (env) || fix == NULL)
    return NULL;
  accfix_to_java (env, f, fix);
  return fix;
}

/* The lean angle (1/10 degree, the sign of the acceleration) of a vehicle that leans into a curve with this
   lateral acceleration (g x 100): the angle whose tangent is the lateral over the vertical 1 g. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getLeanAngle10FromLateralAcceleration100 (JNIEnv *env, jclass cls,
                                                                                                        jint lateral100)
{
  (void)env, (void)cls;
  return (jint)lround (atan (lateral100 / 100.0) * 1800.0 / M_PI);
}
