/* Lap timing of GPSLibrary: the queued GPS fixes, trigger crossings, and the laps stored with their recorded fixes. */
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include "gpslib.h"
#include "fixes.h"
#include "importexport.h"
#include "laptimes.h"
#include "lapengine.h"
#include "pois.h"
#include "vehicles.h"

#define LAP_QUEUE_SIZE 256
#define LAP_HISTORY_SIZE 40 /* the newest records the engine took (the map's trail, the live diagrams) */
#define TRIGGER_RADIUS_M 25.0 /* a trigger counts when the path passes it this close */
/* Trigger types of a track's POIs. */
#define TRIGGER_START_FINISH 1
#define TRIGGER_START 3  /* as AutocrossAssistant sets them: start 3 (5 standing start), finish 2 */
#define TRIGGER_FINISH 2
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
  bool triggered; /* the last lap action came from a trigger or a standing start, not from a button */
  int64_t standingStartTicks; /* when a charged engine saw the vehicle move */
  LapRecord lap;              /* the running lap and its recorded fixes */
  GPSRecord *records;
  int numRecords, maxRecords;
  int64_t distance10;
  int lastLapIndex;
  int64_t lastLapStopTicks;
  GPSRecord history[LAP_HISTORY_SIZE];
  int historyNext, historyCount;
} L = { .standingStartTicks = GL_INVALID_TIME, .lastLapIndex = LAPS_NO_LAP, .lastLapStopTicks = GL_INVALID_TIME };
static int64_t sector_stop_ticks; /* when the last intermediate was passed */
static bool next_sets_reference; /* the next lap finished becomes the reference */
static int reference_lap = LAPS_NO_LAP; /* the reference set so (else the track's fastest lap is) */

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

void lap_reset (void)
{
  free (L.records);
  memset (&L, 0, sizeof L);
  L.standingStartTicks = L.lastLapStopTicks = GL_INVALID_TIME;
  L.lastLapIndex = LAPS_NO_LAP;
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
  L.lap.lapRecordingType = 2; /* a triggered lap; a button's start makes it manual (1), a button's stop of a triggered
                                 lap or a trigger's end of a manual one incomplete (3) */
  L.lap.vehicleIndex = vehicles != NULL ? (int16_t)vehicles_current (vehicles) : 0;
  L.numRecords = 0;
  L.distance10 = 0;
  L.lapping = true;
  L.charged = false;
  L.triggered = true;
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
  laps_request_weather (L.lastLapIndex);
  if (next_sets_reference && L.lastLapIndex != LAPS_NO_LAP)
    reference_lap = L.lastLapIndex, next_sets_reference = false;
  L.lastLapStopTicks = stopTicks;
  L.lapping = false;
  L.triggered = true;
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
              sector_stop_ticks = ticks;
            }
        }
      else if (L.lapping && poi.triggerType != TRIGGER_START)
        {
          if (L.lap.lapRecordingType == 1)
            L.lap.lapRecordingType = 3;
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
  L.history[L.historyNext] = b;
  L.historyNext = (L.historyNext + 1) % LAP_HISTORY_SIZE;
  if (L.historyCount < LAP_HISTORY_SIZE)
    L.historyCount++;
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
  return flags != 0 ? flags | LAP_BUTTONS : 0;
}

/* ---- natives ---- */

/* Record `age` of the newest ones the engine took (0 = the newest) into record; null when there is none. */
JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getHistoricRecord (JNIEnv *env, jobject self, jlong age, jobject record)
{
  (void)self;
  if (age < 0 || age >= L.historyCount || record == NULL)
    return NULL;
  record_to_java (env, &L.history[(L.historyNext - 1 - age + LAP_HISTORY_SIZE) % LAP_HISTORY_SIZE], record);
  return record;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Sensors_numQueuedFixes (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return lap_num_queued ();
}

/* The running lap's recorded fixes, kept until the lap is stored. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Fixes_numQueuedRecords (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return L.lapping ? L.numRecords : 0;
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
  L.triggered = false;
  L.standingStartTicks = GL_INVALID_TIME;
}

/* A button's lap action, now: the last fix moved on to this moment (nothing without a fix yet).
   finish: the running lap ends here (else a running lap is dropped by a start); start: a lap starts here
   on the running lap's track. Returns the LAP_* flags of what happened. */
static int manual_action (bool finish, bool start)
{
  GPSRecord now;
  int64_t t;
  int flags = 0;

  if (!L.hasLast)
    return 0;
  record_of (&L.last, &now);
  t = time100 (&L.last.fix) + gl_ticks_now () - L.last.ticks;
  now.gpsFix.recSeconds = t / 100;
  now.gpsFix.recHundredsSeconds = (int16_t)(t % 100);
  now.ticksFromStart100 = t;
  if (finish && L.lapping)
    {
      if (L.lap.lapRecordingType == 2)
        L.lap.lapRecordingType = 3;
      finish_lap (&now, gl_ticks_now ());
      flags |= LAP_FINISHED;
    }
  if (start)
    {
      int current = laps_instance () != NULL ? laps_current_track (laps_instance ()) : 0;

      start_lap (L.lapping || (flags & LAP_FINISHED) ? L.lap.trackIndex : current != 0 ? current : LAPS_NO_TRACK, &now);
      L.lap.lapRecordingType = 1;
      flags |= LAP_STARTED;
    }
  L.triggered = false;
  return flags != 0 ? flags | LAP_BUTTONS : 0;
}

/* Starts a lap now; a running one starts anew. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_LapTimerEngine_startManualLapping (JNIEnv *env, jobject self, jobject out)
{
  (void)self;
  gl_out_short (env, out, (jshort)manual_action (false, true));
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_LapTimerEngine_stopStartManualLapping (JNIEnv *env, jobject self, jobject out)
{
  (void)self;
  gl_out_short (env, out, (jshort)manual_action (true, true));
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_LapTimerEngine_stopManualLapping (JNIEnv *env, jobject self, jobject out)
{
  (void)self;
  gl_out_short (env, out, (jshort)manual_action (true, false));
}

/* Drops the running lap unstored (out: the interrupt flag 0x80 and LAP_BUTTONS when one ran). */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_LapTimerEngine_resetLapping (JNIEnv *env, jobject self, jobject out)
{
  (void)self;
  gl_out_short (env, out, L.lapping ? 0x80 | LAP_BUTTONS : 0);
  L.lapping = false;
  L.charged = false;
  L.triggered = false;
  L.numRecords = 0;
}

/* ---- the chrono display (SportChronoEngine) ---- */

#define RECENT_TICKS 500 /* a lap or sector just completed is shown this long */
#define NO_TIME GL_INVALID_TIME

/* Fix time (1/100 s) now: the last fix moved on by the ticks since it came. */
static int64_t now100 (void)
{
  return time100 (&L.last.fix) + gl_ticks_now () - L.last.ticks;
}

static bool recent (int64_t ticks)
{
  return ticks != GL_INVALID_TIME && gl_ticks_now () - ticks < RECENT_TICKS;
}

/* The reference lap of the running lap's track (else the current track's): the one set as reference on
   it, else its fastest. */
static int reference (LapRecord *lap)
{
  int n, ref = LAPS_NO_LAP, track = L.lapping ? L.lap.trackIndex : laps_current_track (laps_instance ());
  LapRecord *all;

  if (laps_get (laps_instance (), reference_lap, lap) && lap->trackIndex == track)
    return reference_lap;
  all = lt_all (&n);
  ref = lt_fastest (all, n, track, -1);
  free (all);
  return ref != LAPS_NO_LAP && laps_get (laps_instance (), ref, lap) ? ref : LAPS_NO_LAP;
}

/* The time (1/100 s from its start) the reference lap took to distance10; NO_TIME without one. */
static int64_t reference_time_at (int64_t distance10)
{
  StoreTable *t = ie_records ();
  int i;
  LapRecord lap;
  int ref = reference (&lap);
  GPSRecord r, prev;
  bool hasPrev = false;

  for (i = 0; ref != LAPS_NO_LAP && i < store_count (t); i++)
    if (store_get (t, i, &r, sizeof r) >= 0 && r.lapIndex == ref)
      {
        if (r.distanceFromStart10 >= distance10)
          {
            int64_t span = hasPrev ? r.distanceFromStart10 - prev.distanceFromStart10 : 0;

            return span > 0 ? prev.ticksFromStart100 + (r.ticksFromStart100 - prev.ticksFromStart100) * (distance10 - prev.distanceFromStart10) / span
                            : r.ticksFromStart100;
          }
        prev = r;
        hasPrev = true;
      }
  return NO_TIME;
}

/* The running lap's time; just after a lap, that lap's time (flags bit 0). */
JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_SportChronoEngine_getTime (JNIEnv *env, jobject self, jobject flags)
{
  LapRecord last;
  bool showLast = recent (L.lastLapStopTicks) && laps_get (laps_instance (), L.lastLapIndex, &last);

  (void)self;
  gl_out_short (env, flags, showLast ? 1 : 0);
  if (showLast)
    return last.lapTime100;
  return L.lapping ? now100 () - L.records[0].ticksFromStart100 : 0;
}

/* The time of the running lap's last intermediate (NO_TIME before the first). */
JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_SportChronoEngine_getIntermediate (JNIEnv *env, jobject self, jobject lap)
{
  const Intermediates *im = &L.lap.intermediateTimes;

  (void)self;
  gl_out_short (env, lap, im->numIntermediates);
  return L.lapping && im->numIntermediates > 0 ? im->intermediateTime100[im->numIntermediates - 1] : NO_TIME;
}

/* The running sector's time (since the lap start or the last intermediate); just after an intermediate,
   the sector then completed (flags bit 0). */
JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_SportChronoEngine_getSector (JNIEnv *env, jobject self, jobject flags)
{
  const Intermediates *im = &L.lap.intermediateTimes;
  int k = im->numIntermediates;
  bool showLast = L.lapping && k > 0 && recent (sector_stop_ticks);

  (void)self;
  gl_out_short (env, flags, showLast ? 1 : 0);
  if (!L.lapping)
    return 0;
  if (showLast)
    return im->intermediateTime100[k - 1] - (k > 1 ? im->intermediateTime100[k - 2] : 0);
  return now100 () - L.records[0].ticksFromStart100 - (k > 0 ? im->intermediateTime100[k - 1] : 0);
}

/* The running lap's gap to the reference lap at the same distance (negative: ahead); NO_TIME without one. */
JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_SportChronoEngine_getTimeGap (JNIEnv *env, jobject self, jobject flags)
{
  int64_t ref = L.lapping ? reference_time_at (L.distance10) : NO_TIME;

  (void)self;
  gl_out_short (env, flags, 0);
  return ref == NO_TIME ? NO_TIME : L.records[L.numRecords - 1].ticksFromStart100 - L.records[0].ticksFromStart100 - ref;
}

/* The last intermediate's gap to the reference lap at the same distance; NO_TIME without one. */
JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_SportChronoEngine_getSectorGap (JNIEnv *env, jobject self, jobject sector)
{
  const Intermediates *im = &L.lap.intermediateTimes;
  int k = im->numIntermediates;
  int64_t ref = L.lapping && k > 0 ? reference_time_at (im->distanceFromStart10[k - 1]) : NO_TIME;

  (void)self;
  gl_out_short (env, sector, (jshort)k);
  return ref == NO_TIME ? NO_TIME : im->intermediateTime100[k - 1] - ref;
}

/* How sector `sector` of the running lap (up to its intermediate) compares with the reference lap's:
   0 not passed yet or no reference, 1 equal, 2 faster, 3 slower. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_SportChronoEngine_getIsAheadForSector (JNIEnv *env, jobject self, jint sector)
{
  const Intermediates *im = &L.lap.intermediateTimes;
  LapRecord ref;
  int64_t mine, theirs;

  (void)env, (void)self;
  if (!L.lapping || sector < 0 || sector >= im->numIntermediates || reference (&ref) == LAPS_NO_LAP
      || sector >= ref.intermediateTimes.numIntermediates)
    return 0;
  mine = im->intermediateTime100[sector] - (sector > 0 ? im->intermediateTime100[sector - 1] : 0);
  theirs = ref.intermediateTimes.intermediateTime100[sector] - (sector > 0 ? ref.intermediateTimes.intermediateTime100[sector - 1] : 0);
  return mine == theirs ? 1 : mine < theirs ? 2 : 3;
}

/* When the lapping began (palm local seconds of the running or last lap's start), 0 when none ran. */
static int64_t time_lapped (void)
{
  return L.numRecords > 0 ? gl_palm_utc_to_local (L.records[0].gpsFix.recSeconds) : 0;
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_SportChronoEngine_getTimeLapped (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return time_lapped ();
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_LapTimerEngine_getTimeLapped (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return time_lapped ();
}

/* The next lap finished becomes the reference (out: nothing changes on the chrono now). */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_LapTimerEngine_setNextLapSetsReference (JNIEnv *env, jobject self, jobject out)
{
  (void)self;
  next_sets_reference = true;
  gl_out_short (env, out, 0);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_LapTimerEngine_nextLapWillSetReference (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return next_sets_reference;
}

/* The reference lap's time (0 without one); index gets its lap index (65535 without one). */
JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_LapTimerEngine_getReference (JNIEnv *env, jobject self, jobject index)
{
  LapRecord lap;
  int ref = reference (&lap);

  (void)self;
  gl_out_short (env, index, (jshort)ref);
  return ref != LAPS_NO_LAP ? lap.lapTime100 : 0;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_LapTimerEngine_isRecentActionTriggered (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return L.triggered;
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

/* For the chrono status (status_approach.c): the running lap's track and the intermediates it passed; false when no lap runs. */
bool lap_running_intermediates (int *track, int *passed)
{
  *track = L.lap.trackIndex;
  *passed = L.lap.intermediateTimes.numIntermediates;
  return L.lapping;
}

/* ---- for the lap natives of laps_session.c ---- */

int lap_reference_index (void)
{
  LapRecord lap;

  return reference (&lap);
}

int lap_running_track (void)
{
  return L.lapping ? L.lap.trackIndex : LAPS_NO_TRACK;
}

/* A button's intermediate, now: the running lap gets its next split (up to 8). Returns the LAP_* flags (none). */
int lap_manual_intermediate (void)
{
  Intermediates *im = &L.lap.intermediateTimes;

  if (!L.lapping || L.numRecords == 0 || im->numIntermediates >= 8)
    return 0;
  im->intermediateTime100[im->numIntermediates] = now100 () - L.records[0].ticksFromStart100;
  im->distanceFromStart10[im->numIntermediates++] = L.distance10;
  sector_stop_ticks = gl_ticks_now ();
  L.triggered = false;
  return 0;
}
