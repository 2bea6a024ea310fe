/* Acceleration of GPSLibrary: the live lateral and lineal
   acceleration that the acceleration sensor queues (Sensors.queueFix), its recent maximum, and the lean angle. */
#include <math.h>
#include "gpslib.h"
#include "fixes.h"
#include "acceleration.h"
#include "importexport.h"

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

/* ---- braking ---- */

static int clamp100 (double v)
{
  return v <= 0 ? 0 : v >= 100 ? 100 : (int)lround (v);
}

/* How hard the vehicle brakes now, in percent of 1 g: its deceleration (the live lineal acceleration) less what
   the air's drag takes at its speed (drag cW x 100, front surface m² x 1000, weight in 1/4 kg); 0 without an
   acceleration fix. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getBrakingRatio100__III (JNIEnv *env, jobject self, jint cw100,
                                                                                       jint surface1000, jint weight4)
{
  const AccelerationFix *f = current ();
  struct Fixes *fixes = fixes_instance ();
  double v = fixes_speed10 (fixes->hasGPS ? &fixes->fused.gpsFix : NULL, fixes->hasOBD ? &fixes->fused.obdFix : NULL) / 36.0;
  double drag100 = 0;

  (void)env, (void)self;
  if (f == NULL)
    return 0;
  if (weight4 > 0)
    drag100 = 0.5 * 1.2 * (cw100 / 100.0) * (surface1000 / 1000.0) * v * v / (weight4 / 4.0) / 9.80665 * 100.0;
  return clamp100 (-f->linealAcceleration100 - drag100);
}

/* ---- a lap's recorded acceleration, turned to the vehicle ---- */

static void turn (AccelerationFix *a, double angle10, bool flip, bool vertical)
{
  double c = cos (angle10 * M_PI / 1800.0), s = sin (angle10 * M_PI / 1800.0);
  double x = a->lateralAcceleration100, y = a->linealAcceleration100;

  a->lateralAcceleration100 = (int16_t)lround (x * c - y * s);
  a->linealAcceleration100 = (int16_t)lround (x * s + y * c);
  if (flip && vertical)
    a->linealAcceleration100 = (int16_t)-a->linealAcceleration100;
  else if (flip)
    a->lateralAcceleration100 = (int16_t)-a->lateralAcceleration100;
}

/* The turn (1/10 degree) that best lines the lap's lineal acceleration up with the speed changes of its fixes. */
static int best_turn (StoreTable *t, int lap)
{
  int best = 0, angle, i;
  double bestError = -1;

  for (angle = 0; angle < 3600; angle += 50)
    {
      GPSRecord prev, r;
      bool hasPrev = false;
      double error = 0;

      for (i = 0; i < store_count (t); i++)
        {
          if (store_get (t, i, &r, sizeof r) < 0 || r.lapIndex != lap)
            continue;
          if (hasPrev && r.ticksFromStart100 > prev.ticksFromStart100)
            {
              AccelerationFix a = r.accelerationFix;
              double gps100 = (r.gpsFix.gpsSpeed10 - prev.gpsFix.gpsSpeed10) / 36.0 / ((r.ticksFromStart100 - prev.ticksFromStart100) / 100.0)
                              / 9.80665 * 100.0;

              turn (&a, angle, false, false);
              error += (a.linealAcceleration100 - gps100) * (a.linealAcceleration100 - gps100);
            }
          prev = r;
          hasPrev = true;
        }
      if (bestError < 0 || error < bestError)
        bestError = error, best = angle;
    }
  return best;
}

/* Turns the recorded acceleration of a lap by rotation (1/10 degree; 3600: the turn that fits its speed changes
   best) and flips it (flip: the lateral axis, or the lineal one with vertical). Returns the rotation still to
   show: 0, as the records hold it now. */
JNIEXPORT jshort JNICALL Java_com_obrivik_gpslibrary_model_Fixes_rotateOrFlipAcceleration (JNIEnv *env, jobject self, jint lap,
                                                                                          jshort rotation, jboolean flip, jboolean vertical)
{
  StoreTable *t = ie_records ();
  GPSRecord r;
  int i, angle;

  (void)env, (void)self;
  if (t == NULL)
    return rotation;
  angle = rotation == 3600 ? best_turn (t, lap) : rotation;
  for (i = 0; i < store_count (t); i++)
    if (store_get (t, i, &r, sizeof r) >= 0 && r.lapIndex == lap)
      {
        turn (&r.accelerationFix, angle, flip, vertical);
        store_update (t, i, &r, sizeof r);
      }
  store_checkpoint (t);
  return 0;
}
