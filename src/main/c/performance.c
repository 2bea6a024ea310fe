/* Performance tests of GPSLibrary: the PerformanceEngine of the
   LapTimerEngine measures a run from a start to a stop speed (0-100 km/h, or 100-0 to brake) on the GPS fixes, and
   stores each run as a lap on the track named after its speed range; and the engine's modes (performance, paused). */
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "gpslib.h"
#include "fixes.h"
#include "importexport.h"
#include "prefs.h"
#include "units.h"
#include "vehicles.h"
#include "performance.h"

#define STANDSTILL_SPEED10 15 /* slower counts as standing (as the performance screen shows it) */
#define SPEED_STEP_LOCAL10 100 /* the screen's buttons step by 10 km/h (mph) */
#define PAUSED_TICKS 100 /* the engine is paused when its cycle did not run for this long */
#define KEY_START "performanceStartSpeed"
#define KEY_STOP "performanceStopSpeed"

/* The modes of one LapTimerEngine (each start of the app makes one; an earlier one may still be asked). */
typedef struct {
  const void *engine;
  bool mode;          /* performance mode */
  bool armed;         /* the speed is at the start speed (or on its far side): a run starts when it passes it */
  bool running;
  int64_t processTicks; /* when the engine's cycle last ran */
  uint32_t seenGPS;     /* the GPS fixes of Fixes taken so far */
  GPSRecord last;
  bool hasLast;
} EngineState;

#define MAX_ENGINES 4

static struct {
  EngineState engines[MAX_ENGINES];
  int next;           /* the slot a new engine takes (the oldest) */
  EngineState *asked; /* the engine whose PerformanceEngine the app asked for last */
  GPSRecord *records; /* the running run's records, its start first */
  int n, max;
  jobject javaObject; /* the PerformanceEngine Java object, made once */
} P;

static int32_t start_speed (void)
{
  return (int32_t)prefs_get_int (KEY_START, 0);
}

static int32_t stop_speed (void)
{
  return (int32_t)prefs_get_int (KEY_STOP, 1000);
}

/* "0-100 km/h": the speed range in the user's unit, the name of the track its runs are stored on. */
static void range_name (char *buf, size_t size)
{
  snprintf (buf, size, "%d-%d %s", (int)lround (units_local_speed (start_speed ()) / 10.0),
            (int)lround (units_local_speed (stop_speed ()) / 10.0), units_metric () ? "km/h" : "mph");
}

static int32_t speed_of (const GPSRecord *r)
{
  return r->gpsFix.gpsSpeed10 < STANDSTILL_SPEED10 ? 0 : r->gpsFix.gpsSpeed10;
}

/* The modes of an engine: a new engine (a new start of the app) starts without them. */
static EngineState *state_of (const void *engine)
{
  EngineState *e;
  int i;

  for (i = 0; i < MAX_ENGINES; i++)
    if (P.engines[i].engine == engine)
      return &P.engines[i];
  e = &P.engines[P.next];
  P.next = (P.next + 1) % MAX_ENGINES;
  memset (e, 0, sizeof *e);
  e->engine = engine;
  e->processTicks = GL_INVALID_TIME;
  return e;
}

static void add (const GPSRecord *r)
{
  if (P.n == P.max)
    {
      int max = P.max > 0 ? 2 * P.max : 64;
      GPSRecord *more = realloc (P.records, max * sizeof *more);

      if (more == NULL)
        return;
      P.records = more;
      P.max = max;
    }
  P.records[P.n++] = *r;
}

/* The record where the speed passes `speed` between a and b (their times interpolated). */
static void crossing (const GPSRecord *a, const GPSRecord *b, int32_t speed, GPSRecord *at)
{
  int32_t va = speed_of (a), vb = speed_of (b);
  double f = vb != va ? (double)(speed - va) / (vb - va) : 1.0;

  geo_interpolate_record (a, b, at, a->ticksFromStart100 + llround (f * (b->ticksFromStart100 - a->ticksFromStart100)));
}

/* Stores the finished run as a lap on the speed range's track. */
static void store_run (void)
{
  char name[64];
  struct Vehicles *vehicles = vehicles_instance ();
  LapRecord lap;

  memset (&lap, 0, sizeof lap);
  range_name (name, sizeof name);
  lap.trackIndex = (int16_t)ie_track_named (name, 0, 0, false);
  lap.vehicleIndex = vehicles != NULL ? (int16_t)vehicles_current (vehicles) : 0;
  ie_add_lap (&lap, P.records, P.n);
  P.n = 0;
}

/* One GPS fix in performance mode: a run starts when the speed passes the start speed (from its near side) and
   ends, stored, when it reaches the stop speed; falling back past the start speed drops it. */
static void take (EngineState *e, const GPSRecord *b)
{
  int32_t start = start_speed (), stop = stop_speed (), v = speed_of (b);
  bool up = stop > start;
  GPSRecord x;

  if (start == stop)
    return;
  if (!e->running && e->armed && e->hasLast && (up ? v > start : v < start))
    {
      crossing (&e->last, b, start, &x);
      P.n = 0;
      add (&x);
      e->running = true;
    }
  if (e->running && (up ? v >= stop : v <= stop))
    {
      crossing (&e->last, b, stop, &x);
      add (&x);
      store_run ();
      e->running = false;
    }
  else if (e->running && (up ? v <= start : v >= start))
    e->running = false, P.n = 0;
  else if (e->running)
    add (b);
  e->armed = up ? v <= start : v >= start;
  e->last = *b;
  e->hasLast = true;
}

void performance_process (const void *engine)
{
  struct Fixes *fixes = fixes_instance ();
  EngineState *e = state_of (engine);
  GPSRecord r;

  e->processTicks = gl_ticks_now ();
  if (!e->mode || !fixes->hasGPS || fixes->gpsCount == e->seenGPS)
    return;
  e->seenGPS = fixes->gpsCount;
  if (!gpsfix_has_fix (&fixes->fused.gpsFix))
    return;
  r = fixes->fused;
  r.ticksFromStart100 = r.gpsFix.recSeconds * 100 + r.gpsFix.recHundredsSeconds;
  take (e, &r);
}

/* ---- LapTimerEngine ---- */

static EngineState *engine_of (JNIEnv *env, jobject self)
{
  return state_of (GL_PEER (env, self, void));
}

/* Switches performance mode (the performance screen is open); returns the mode it was in. Leaving it drops a
   running run; entering it arms on the next fix. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_LapTimerEngine_setPerformanceMode (JNIEnv *env, jobject self, jboolean mode)
{
  EngineState *e = engine_of (env, self);
  bool was = e->mode;

  if (was != (bool)mode)
    {
      e->mode = mode;
      e->armed = e->running = e->hasLast = false;
      e->seenGPS = fixes_instance ()->gpsCount;
    }
  return was;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_LapTimerEngine_isInPerformanceMode (JNIEnv *env, jobject self)
{
  return engine_of (env, self)->mode;
}

/* True while the engine's cycle does not run (processing is off, or has not started yet). */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_LapTimerEngine_isPaused (JNIEnv *env, jobject self)
{
  EngineState *e = engine_of (env, self);

  return e->processTicks == GL_INVALID_TIME || gl_ticks_now () - e->processTicks > PAUSED_TICKS;
}

JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_LapTimerEngine_getPerformanceEngine (JNIEnv *env, jobject self)
{
  P.asked = engine_of (env, self);
  return gl_singleton (env, &P.javaObject, GL_PKG "model/PerformanceEngine", &P);
}

/* ---- PerformanceEngine ---- */

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_PerformanceEngine_initIDs (JNIEnv *env, jclass cls)
{
  gl_class_register (env, GL_PKG "model/PerformanceEngine", cls);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_PerformanceEngine_isRunning (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return P.asked != NULL && P.asked->mode && P.asked->running;
}

/* The speed range (km/h x 10): stored in the settings, 0-100 km/h until one is set. */
JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_PerformanceEngine_getSpeedRange (JNIEnv *env, jobject self)
{
  jclass cls = gl_class (env, GL_PKG "model/PerformanceEngine$SpeedRangeType");
  jmethodID ctor = cls != NULL ? (*env)->GetMethodID (env, cls, "<init>", "()V") : NULL;
  jobject range = ctor != NULL ? (*env)->NewObject (env, cls, ctor) : NULL;

  (void)self;
  if (gl_check_exception (env) || range == NULL)
    return NULL;
  (*env)->SetIntField (env, range, (*env)->GetFieldID (env, cls, "startSpeed", "I"), start_speed ());
  (*env)->SetIntField (env, range, (*env)->GetFieldID (env, cls, "stopSpeed", "I"), stop_speed ());
  return range;
}

static void set_range (int32_t start, int32_t stop)
{
  if (start == start_speed () && stop == stop_speed ())
    return;
  prefs_set_int (KEY_START, start < 0 ? 0 : start);
  prefs_set_int (KEY_STOP, stop < 0 ? 0 : stop);
  for (int i = 0; i < MAX_ENGINES; i++) /* a run of the old range ends unmeasured */
    P.engines[i].armed = P.engines[i].running = false;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_PerformanceEngine_setSpeedRange (JNIEnv *env, jobject self, jobject range)
{
  jclass cls = gl_class (env, GL_PKG "model/PerformanceEngine$SpeedRangeType");

  (void)self;
  if (range == NULL || cls == NULL)
    return;
  set_range ((*env)->GetIntField (env, range, (*env)->GetFieldID (env, cls, "startSpeed", "I")),
             (*env)->GetIntField (env, range, (*env)->GetFieldID (env, cls, "stopSpeed", "I")));
}

/* A speed one step (10 km/h or mph) up or down, on the steps of the user's unit; never below 0. */
static int32_t step (int32_t speed10, int dir)
{
  int32_t local = units_local_speed (speed10);
  int32_t steps = dir > 0 ? local / SPEED_STEP_LOCAL10 + 1 : (local + SPEED_STEP_LOCAL10 - 1) / SPEED_STEP_LOCAL10 - 1;

  return units_speed_from_local ((steps < 0 ? 0 : steps) * SPEED_STEP_LOCAL10);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_PerformanceEngine_incStartSpeed (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  set_range (step (start_speed (), 1), stop_speed ());
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_PerformanceEngine_decStartSpeed (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  set_range (step (start_speed (), -1), stop_speed ());
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_PerformanceEngine_incStopSpeed (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  set_range (start_speed (), step (stop_speed (), 1));
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_PerformanceEngine_decStopSpeed (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  set_range (start_speed (), step (stop_speed (), -1));
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_PerformanceEngine_CurrentSpeedRangeTrackName (JNIEnv *env, jclass cls)
{
  char name[64];

  (void)cls;
  range_name (name, sizeof name);
  return gl_jstr (env, name);
}
