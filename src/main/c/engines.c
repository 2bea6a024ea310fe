/* Timing engines of GPSLibrary: LapTimerEngine and its SportChronoEngine. */
#include <math.h>
#include <stdlib.h>
#include "gpslib.h"
#include "fixes.h"
#include "lapengine.h"
#include "performance.h"

#define ENGINE_PERIOD_TICKS 2 /* process runs every 20 ms */
#define NOTIFY_RECENT_FIXES 0x200000000000000LL /* the engine took new fixes (the map's trail) */

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getCalibrationStatus (JNIEnv *env, jobject self); /* sensors_calibration.c */

/* The chrono display model, stepped by the application's timer. */
typedef struct {
  int64_t stepTicks;  /* when step last ran */
  int64_t distance10; /* distance driven since the engine started */
} SportChrono;

typedef struct {
  int status;           /* the last status process returned */
  uint32_t seenGPS;     /* GPS fixes of Fixes consumed so far */
  GPSFix lastFix;
  bool hasLastFix;
  int64_t lastProcessTicks; /* load: when process last ran, the lateness summed, and how often */
  int64_t lateTicks;
  int32_t samples;
  jint calibrationStatus; /* the acceleration sensor's calibration status at the last cycle */
  SportChrono chrono;
  jobject chronoObject; /* the SportChronoEngine Java object, made once */
} LapTimerEngine;

static LapTimerEngine *engine_of (JNIEnv *env, jobject self)
{
  return GL_PEER (env, self, LapTimerEngine);
}

static void reset_load (LapTimerEngine *e)
{
  e->lastProcessTicks = GL_INVALID_TIME;
  e->lateTicks = 0;
  e->samples = 0;
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_LapTimerEngine_createPeer (JNIEnv *env, jclass cls)
{
  LapTimerEngine *e = calloc (1, sizeof *e);

  (void)env, (void)cls;
  if (e == NULL)
    return 0;
  e->status = 7;
  reset_load (e);
  lap_reset ();
  return GL_HANDLE (e);
}

/* Frees the engine once; the peer is cleared so that a later finalize frees nothing. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_LapTimerEngine_finalizePeer (JNIEnv *env, jobject self)
{
  LapTimerEngine *e = engine_of (env, self);

  if (e == NULL)
    return JNI_FALSE;
  gl_singleton_drop (env, &e->chronoObject);
  gl_set_peer (env, self, 0);
  free (e);
  return JNI_TRUE;
}

JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_LapTimerEngine_getSportChronoEngine (JNIEnv *env, jobject self)
{
  LapTimerEngine *e = engine_of (env, self);

  if (e == NULL)
    return NULL;
  return gl_singleton (env, &e->chronoObject, GL_PKG "model/SportChronoEngine", &e->chrono);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_LapTimerEngine_resetEngineLoad (JNIEnv *env, jobject self)
{
  LapTimerEngine *e = engine_of (env, self);

  if (e != NULL)
    reset_load (e);
}

/* How well the 20 ms cycle keeps up: 1 normal, 2 high, 3 critical (cycles late by 1/100 s or more on average,
   by 5/100 s or more); 0 before two cycles were measured since the last reset. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_LapTimerEngine_engineLoad (JNIEnv *env, jobject self)
{
  LapTimerEngine *e = engine_of (env, self);
  int64_t late;

  if (e == NULL || e->samples == 0)
    return 0;
  late = e->lateTicks / e->samples;
  return late < 1 ? 1 : late < 5 ? 2 : 3;
}

/* One engine cycle: measures how late the cycle came (the engine load), takes the GPS fixes that came
   since the last cycle and adds the distance driven, and times laps on the queued fixes (lapengine.c). No
   approach hint is given: status 7, or 6 once when it leaves a hint status (0..5).
   value gets what changed for the observers (LAP_STARTED, LAP_FINISHED, LAP_BUTTONS also when the
   calibration status changed; 0: nothing). */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_LapTimerEngine_process (JNIEnv *env, jobject self, jobject value)
{
  LapTimerEngine *e = engine_of (env, self);
  struct Fixes *fixes = fixes_instance ();
  int64_t now = gl_ticks_now ();
  jint calibration;
  int flags;

  if (e == NULL)
    return 7;
  if (e->lastProcessTicks != GL_INVALID_TIME && now - e->lastProcessTicks > ENGINE_PERIOD_TICKS)
    e->lateTicks += now - e->lastProcessTicks - ENGINE_PERIOD_TICKS;
  if (e->lastProcessTicks != GL_INVALID_TIME)
    e->samples++;
  e->lastProcessTicks = now;
  bool fresh = fixes->hasGPS && fixes->gpsCount != e->seenGPS;

  if (fresh)
    {
      e->seenGPS = fixes->gpsCount;
      if (e->hasLastFix && gpsfix_has_fix (&e->lastFix) && gpsfix_has_fix (&fixes->fused.gpsFix))
        e->chrono.distance10 += (int64_t)llround (geo_distance10 (&e->lastFix.pos, &fixes->fused.gpsFix.pos));
      e->lastFix = fixes->fused.gpsFix;
      e->hasLastFix = true;
    }
  e->status = e->status >= 0 && e->status <= 5 ? 6 : 7;
  flags = lap_process ();
  calibration = Java_com_obrivik_gpslibrary_model_Sensors_getCalibrationStatus (env, NULL);
  if (calibration != e->calibrationStatus)
    flags |= LAP_BUTTONS;
  e->calibrationStatus = calibration;
  gl_out_short (env, value, (jshort)flags);
  performance_process (e);
  if (fresh)
    gl_post_notifications (NOTIFY_RECENT_FIXES);
  return e->status;
}

/* Brings the chrono display up to date. With the engine paused no time runs and no alert is due, so a step
   only notes when it ran. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_SportChronoEngine_step (JNIEnv *env, jobject self, jboolean noAlert)
{
  SportChrono *c = GL_PEER (env, self, SportChrono);

  (void)noAlert;
  if (c != NULL)
    c->stepTicks = gl_ticks_now ();
}

/* Distance (1/10 m) driven since the engine started, from the GPS fixes it took. */
JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_SportChronoEngine_getDistanceFromStart (JNIEnv *env, jobject self)
{
  SportChrono *c = GL_PEER (env, self, SportChrono);

  return c != NULL ? c->distance10 : 0;
}

/* True while a lap is timed. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_LapTimerEngine_isLapping (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return lap_is_lapping ();
}

/* The status the last cycle returned: 0..5 an approach or standing-start hint, 6 out of one, 7 none. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_LapTimerEngine_getStatus (JNIEnv *env, jobject self)
{
  LapTimerEngine *e = engine_of (env, self);

  return e != NULL ? e->status : 7;
}
