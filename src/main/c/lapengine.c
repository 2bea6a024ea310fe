/* Lap timing of GPSLibrary (the project's own native library, written here): the queued GPS fixes, trigger crossings, and the laps stored with their recorded fixes. */
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include "gpslib.h"
#include "fixes.h"
#include "importexport.h"
#include "lapengine.h"
#include "pois.h"
#include "vehicles.h"

#define LAP_QUEUE_SIZE 256
#define TRIGGER_RADIUS_M 25.0 /* a trigger counts when the path passes it this close */
/* Trigger types of a track's POIs. */
#define TRIGGER_START_FINISH 1
#define TRIGGER_START 2
#define TRIGGER_FINISH 3
#define TRIGGER_INTERMEDIATE 4

typedef struct {
  GPSFix fix;
  int64_t ticks;
} QueuedFix;

/* The library's one lap timing state (the app runs one engine). */
static struct {
  QueuedFix queue[LAP_QUEUE_SIZE];
  int head, count;
  QueuedFix last; /* the last fix the engine took */
  bool hasLast, lapping, charged;
  int64_t standingStartTicks; /* when a charged engine saw the vehicle move */
  LapRecord lap;              /* the running lap and its recorded fixes */
  GPSRecord *records;
  int numRecords, maxRecords;
  int64_t distance10;
  int lastLapIndex;
  int64_t lastLapStopTicks;
} L = { .standingStartTicks = GL_INVALID_TIME, .lastLapIndex = LAPS_NO_LAP, .lastLapStopTicks = GL_INVALID_TIME };

void lap_queue_gps (const GPSFix *fix, int64_t ticks)
{
  if (L.count == LAP_QUEUE_SIZE)
    {
      L.head = (L.head + 1) % LAP_QUEUE_SIZE;
      L.count--;
    }
  L.queue[(L.head + L.count) % LAP_QUEUE_SIZE] = (QueuedFix){ *fix, ticks };
  L.count++;
}

int lap_num_queued (void)
{
  return L.count;
}

bool lap_is_lapping (void)
{
  return L.lapping;
}

static int64_t time100 (const GPSFix *f)
{
  return f->recSeconds * 100 + f->recHundredsSeconds;
}

/* A record of a fix with the other sensors' data of the moment. */
static void record_of (const QueuedFix *q, GPSRecord *r)
{
  *r = fixes_instance ()->fused;
  r->gpsFix = q->fix;
  r->ticksFromStart100 = time100 (&q->fix);
}

static void add_record (const GPSRecord *r)
{
  if (L.numRecords == L.maxRecords)
    {
      int max = L.maxRecords > 0 ? 2 * L.maxRecords : 256;
      GPSRecord *more = realloc (L.records, max * sizeof *more);

      if (more == NULL)
        return;
      L.records = more;
      L.maxRecords = max;
    }
  if (L.numRecords > 0)
    L.distance10 += (int64_t)llround (geo_distance10 (&L.records[L.numRecords - 1].gpsFix.pos, &r->gpsFix.pos));
  L.records[L.numRecords++] = *r;
}

static void start_lap (int track, const GPSRecord *at)
{
  struct Vehicles *vehicles = vehicles_instance ();

  memset (&L.lap, 0, sizeof L.lap);
  L.lap.trackIndex = (int16_t)track;
  L.lap.vehicleIndex = vehicles != NULL ? (int16_t)vehicles_current (vehicles) : 0;
  L.numRecords = 0;
  L.distance10 = 0;
  L.lapping = true;
  L.charged = false;
  add_record (at);
}

/* Stores the running lap ending at `at` (Timer ticks stopTicks) with its recorded fixes; its time is that of them. */
static void finish_lap (const GPSRecord *at, int64_t stopTicks)
{
  add_record (at);
  L.lap.lapTime100 = 0;
  L.lastLapIndex = ie_add_lap (&L.lap, L.records, L.numRecords);
  if (L.lastLapIndex < 0)
    L.lastLapIndex = LAPS_NO_LAP;
  L.lastLapStopTicks = stopTicks;
  L.lapping = false;
}

/* Where the path a->b passes p: the fraction *t of the way (0 < t <= 1) at the point nearest to p. */
static bool passes (const GPSFix *a, const GPSFix *b, const GPSCoordinate *p, double *t)
{
  double m = GEO_EARTH_RADIUS_M * M_PI / 180.0, k = cos (a->pos.latitude * M_PI / 180.0);
  double bx = (b->pos.longitude - a->pos.longitude) * k * m, by = (b->pos.latitude - a->pos.latitude) * m;
  double px = (p->longitude - a->pos.longitude) * k * m, py = (p->latitude - a->pos.latitude) * m;
  double len2 = bx * bx + by * by;

  if (len2 <= 0.0)
    return false;
  *t = (px * bx + py * by) / len2;
  return *t > 0.0 && *t <= 1.0 && hypot (px - *t * bx, py - *t * by) <= TRIGGER_RADIUS_M;
}

/* The first trigger the path a->b passes that matters now: the running lap's track's, or, when no lap runs,
   a start of the current track (of any track when none is current). */
static bool find_trigger (const GPSFix *a, const GPSFix *b, POIRecord *found, double *at)
{
  struct POIs *pois = pois_instance ();
  int current = laps_instance () != NULL ? laps_current_track (laps_instance ()) : 0, i;
  POIRecord poi;
  double t = 0.0;
  bool any = false;

  for (i = 0; pois != NULL && i < store_count (pois->pois); i++)
    {
      if (store_get (pois->pois, i, &poi, sizeof poi) < 0 || poi.triggerType < TRIGGER_START_FINISH
          || poi.triggerType > TRIGGER_INTERMEDIATE)
        continue;
      if (L.lapping ? poi.trackIndex != L.lap.trackIndex
                    : (poi.triggerType != TRIGGER_START_FINISH && poi.triggerType != TRIGGER_START)
                        || (current != 0 && poi.trackIndex != current))
        continue;
      if (passes (a, b, &poi.pos, &t) && (!any || t < *at))
        {
          *found = poi;
          *at = t;
          any = true;
        }
    }
  return any;
}

/* One fix: the trigger passed since the last fix starts, ends or splits the lap; a running lap records the fix. */
static int take_fix (const QueuedFix *q)
{
  GPSRecord a, b, x;
  POIRecord poi;
  double t = 0.0;
  int flags = 0;

  record_of (q, &b);
  if (L.charged && L.standingStartTicks != GL_INVALID_TIME && L.hasLast && q->ticks >= L.standingStartTicks)
    {
      /* a charged engine starts the lap when the vehicle began to move */
      int current = laps_instance () != NULL ? laps_current_track (laps_instance ()) : 0;

      record_of (&L.last, &a);
      geo_interpolate_record (&a, &b, &x, time100 (&L.last.fix) + L.standingStartTicks - L.last.ticks);
      start_lap (current != 0 ? current : LAPS_NO_TRACK, &x);
      flags |= LAP_STARTED;
    }
  if (L.hasLast && gpsfix_has_fix (&L.last.fix) && gpsfix_has_fix (&q->fix) && find_trigger (&L.last.fix, &q->fix, &poi, &t))
    {
      int64_t ticks = L.last.ticks + llround (t * (q->ticks - L.last.ticks));

      record_of (&L.last, &a);
      geo_interpolate_record (&a, &b, &x, time100 (&L.last.fix) + llround (t * (time100 (&q->fix) - time100 (&L.last.fix))));
      if (L.lapping && poi.triggerType == TRIGGER_INTERMEDIATE)
        {
          Intermediates *im = &L.lap.intermediateTimes;

          if (im->numIntermediates < 8)
            {
              im->intermediateTime100[im->numIntermediates] = x.ticksFromStart100 - L.records[0].ticksFromStart100;
              im->distanceFromStart10[im->numIntermediates++]
                = L.distance10 + (int64_t)llround (geo_distance10 (&L.records[L.numRecords - 1].gpsFix.pos, &x.gpsFix.pos));
            }
        }
      else if (L.lapping && poi.triggerType != TRIGGER_START)
        {
          finish_lap (&x, ticks);
          flags |= LAP_FINISHED;
          if (poi.triggerType == TRIGGER_START_FINISH)
            {
              start_lap (poi.trackIndex, &x);
              flags |= LAP_STARTED;
            }
        }
      else if (!L.lapping)
        {
          start_lap (poi.trackIndex, &x);
          flags |= LAP_STARTED;
        }
    }
  if (L.lapping)
    add_record (&b);
  L.last = *q;
  L.hasLast = true;
  return flags;
}

int lap_process (void)
{
  int flags = 0;

  while (L.count > 0)
    {
      QueuedFix q = L.queue[L.head];

      L.head = (L.head + 1) % LAP_QUEUE_SIZE;
      L.count--;
      flags |= take_fix (&q);
    }
  return flags;
}

/* ---- natives ---- */

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Sensors_numQueuedFixes (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return lap_num_queued ();
}

/* The vehicle began to move: a charged engine (standing start) takes this moment as its lap's start. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Sensors_issueStandingStartSystemTicks (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  if (L.charged && L.standingStartTicks == GL_INVALID_TIME)
    L.standingStartTicks = gl_ticks_now ();
}

/* Arms a standing start: the next lap starts when the vehicle begins to move. A running lap is dropped
   (disqualifyLap gets LAP_FINISHED then). */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_LapTimerEngine_chargeLapping (JNIEnv *env, jobject self, jobject disqualifyLap)
{
  (void)self;
  gl_out_short (env, disqualifyLap, L.lapping ? 0x80 : 0);
  L.lapping = false;
  L.charged = true;
  L.standingStartTicks = GL_INVALID_TIME;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_LapTimerEngine_getLastLapIndex (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return L.lastLapIndex;
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_LapTimerEngine_getLastLapStopTicks (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return L.lastLapStopTicks;
}
