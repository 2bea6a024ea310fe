/* Lap analysis and track sets of GPSLibrary: speed extremes and brake pressure of
   recorded laps, the latest session and track day, lap boundaries found again at the start/finish trigger, and track sets
   imported from POI set files. */
#include <stdlib.h>
#include <string.h>
#include "gpslib.h"
#include "importexport.h"
#include "laptimes.h"
#include "pois.h"

#define SPEED_HYSTERESIS10 150 /* a speed extreme counts when the speed comes back 15 km/h from it (as the lap map's) */
#define MINMAX_STRAIGHT 1      /* a top speed, at the end of a straight */
#define MINMAX_CORNER 2        /* a low speed, in a corner */
#define TRIGGER_START_FINISH 1

/* The recorded fixes of a lap (malloc'd, *n of them) and the index of the first in GPSRecords; NULL when none. */
static GPSRecord *lap_fixes (int lap, int *n, int *firstIndex)
{
  StoreTable *t = ie_records ();
  int i, count = t != NULL ? store_count (t) : 0, cap = 0;
  GPSRecord *out = NULL, r;

  *n = 0, *firstIndex = -1;
  for (i = 0; i < count; i++)
    if (store_get (t, i, &r, sizeof r) >= 0 && r.lapIndex == lap)
      {
        if (*n == cap)
          {
            GPSRecord *bigger = realloc (out, (size_t)(cap = cap ? 2 * cap : 64) * sizeof *out);

            if (bigger == NULL)
              break;
            out = bigger;
          }
        if (*firstIndex < 0)
          *firstIndex = i;
        out[(*n)++] = r;
      }
  return out;
}

/* ---- speed extremes and brake pressure (the video overlay's dashboard) ---- */

typedef struct {
  int64_t ticks;
  int32_t speed10, lapIndex, type;
} Extreme;

/* The peaks (straights) and valleys (corners) of the speed along laps first..last, in lap and time order: a
   candidate counts once the speed has come back SPEED_HYSTERESIS10 from it. obd: the OBD speed, else the GPS speed. */
JNIEXPORT jobjectArray JNICALL Java_com_obrivik_gpslibrary_model_Laps_minMaxSpeeds (JNIEnv *env, jobject self, jboolean obd, jint first, jint last)
{
  jclass cls = gl_class (env, "com/obrivik/gpslibrary/model/Laps$MinMaxSpeedOccuranceType");
  Extreme *found = NULL;
  int lap, i, n, from, count = 0, cap = 0;
  jobjectArray result;

  (void)self;
  if (cls == NULL)
    return NULL;
  if (last >= laps_num_laps (laps_instance ()))
    last = laps_num_laps (laps_instance ()) - 1;
  for (lap = first; lap <= last && lap >= 0; lap++)
    {
      GPSRecord *r = lap_fixes (lap, &n, &from);
      bool rising = true;
      Extreme candidate = { 0, 0, lap, 0 };

      for (i = 0; i < n; i++)
        {
          int32_t speed = obd ? r[i].obdFix.obdSpeed10 : r[i].gpsFix.gpsSpeed10;
          bool confirmed = false;

          if (i == 0 || (rising ? speed > candidate.speed10 : speed < candidate.speed10))
            candidate.speed10 = speed, candidate.ticks = r[i].ticksFromStart100;
          else if (rising ? speed <= candidate.speed10 - SPEED_HYSTERESIS10 : speed >= candidate.speed10 + SPEED_HYSTERESIS10)
            confirmed = true;
          if (!confirmed)
            continue;
          candidate.type = rising ? MINMAX_STRAIGHT : MINMAX_CORNER;
          if (count == cap)
            {
              Extreme *bigger = realloc (found, (size_t)(cap = cap ? 2 * cap : 32) * sizeof *found);

              if (bigger == NULL)
                break;
              found = bigger;
            }
          found[count++] = candidate;
          rising = !rising;
          candidate.speed10 = speed, candidate.ticks = r[i].ticksFromStart100;
        }
      free (r);
    }
  result = (*env)->NewObjectArray (env, count, cls, NULL);
  for (i = 0; result != NULL && i < count; i++)
    {
      jobject o = (*env)->AllocObject (env, cls);

      if (o == NULL)
        break;
      (*env)->SetLongField (env, o, (*env)->GetFieldID (env, cls, "ticks", "J"), found[i].ticks);
      (*env)->SetIntField (env, o, (*env)->GetFieldID (env, cls, "speed10", "I"), found[i].speed10);
      (*env)->SetIntField (env, o, (*env)->GetFieldID (env, cls, "lapIndex", "I"), found[i].lapIndex);
      (*env)->SetIntField (env, o, (*env)->GetFieldID (env, cls, "minMaxType", "I"), found[i].type);
      (*env)->SetObjectArrayElement (env, result, i, o);
      (*env)->DeleteLocalRef (env, o);
    }
  free (found);
  return result;
}

/* The highest brake pressure (OBD, 1/50 bar steps) recorded in a lap; 0 without OBD data. */
JNIEXPORT jshort JNICALL Java_com_obrivik_gpslibrary_model_Laps_getMaxBrakePressureI50 (JNIEnv *env, jobject self, jint lapIndex)
{
  int i, n, from;
  GPSRecord *r = lap_fixes (lapIndex, &n, &from);
  int16_t max = 0;

  (void)env, (void)self;
  for (i = 0; i < n; i++)
    if (r[i].obdFix.brakePressureI50 > max)
      max = r[i].obdFix.brakePressureI50;
  free (r);
  return max;
}

/* ---- the latest session and track day ---- */

/* The date (palm local seconds) of the first lap of the session or track day of the newest lap; 0 without laps. */
static jlong latest_seconds (int (*range) (const LapRecord *, int, int, int *, int *))
{
  int n, first, last;
  LapRecord *all = lt_all (&n);
  jlong seconds = n > 0 && range (all, n, n - 1, &first, &last) > 0 ? all[first].dateAndTimeInSeconds : 0;

  free (all);
  return seconds;
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Laps_latestSessionSeconds (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return latest_seconds (lt_session);
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Laps_latestTrackdaySeconds (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return latest_seconds (lt_trackday);
}

/* ---- tracks and track sets ---- */

/* The names of the track sets (tracks with POIs or triggers), one a line; null when there are none. */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Laps_getTrackSetNames (JNIEnv *env, jobject self)
{
  struct Laps *laps = laps_instance ();
  char *text = NULL;
  size_t size = 0;
  FILE *f = open_memstream (&text, &size);
  TrackRecord track;
  jstring result = NULL;
  int t, sets = 0;

  (void)self;
  if (f == NULL)
    return NULL;
  for (t = 1; t <= laps_num_real_tracks (laps); t++)
    if (pois_count_for_track (pois_instance (), t) > 0 && laps_get_track (laps, t, &track))
      {
        track.name[sizeof track.name - 1] = '\0';
        fprintf (f, "%s%s", sets++ > 0 ? "\n" : "", track.name);
      }
  fclose (f);
  if (size > 0)
    result = gl_jstr (env, text);
  free (text);
  return result;
}

/* The local track registered under an online track ID; 0 when there is none. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Laps_getTrackForTrackID (JNIEnv *env, jobject self, jint trackID)
{
  struct Laps *laps = laps_instance ();
  TrackRecord track;
  int t;

  (void)env, (void)self;
  for (t = 1; trackID != 0 && t <= laps_num_real_tracks (laps); t++)
    if (laps_get_track (laps, t, &track) && track.trackID == trackID)
      return t;
  return 0;
}

/* The track's triggers changed: the geometry registered from them (first and last spot, distance, points) no longer
   holds and is measured again; the name, online ID and certificate stay. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Laps_invalidateTrack (JNIEnv *env, jobject self, jint trackIndex)
{
  struct Laps *laps = laps_instance ();
  TrackRecord track;

  (void)env, (void)self;
  if (!laps_get_track (laps, trackIndex, &track))
    return;
  memset (&track.firstSpot, 0, sizeof track.firstSpot);
  memset (&track.lastSpot, 0, sizeof track.lastSpot);
  track.distance10 = 0, track.points = 0;
  store_update (laps->tracks, trackIndex, &track, sizeof track);
  store_checkpoint (laps->tracks);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_POISetImporter_importFile (JNIEnv *env, jobject self, jstring jpath, jboolean keepCurrentData,
                                                                                 jobject listener);

/* Imports a track set of the add-on store (productId, type 1 undefined, 2 track set, 3 POI set) from its POI set file:
   its triggers replace those of its track (made when missing); reimport: the track's registered geometry is measured
   again. The listener gets (success, track index), 255 on failure. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Laps_importTrack (JNIEnv *env, jobject self, jint productId, jint addOnsType, jstring direction,
                                                                           jlong purchasedUntil, jint sortOrder, jstring jpath, jboolean reimport,
                                                                           jobject listener)
{
  char *path = gl_utf8 (env, jpath), *text = path != NULL ? ie_read_file (path, NULL) : NULL, name[64], variant[64];
  const char *tag = text != NULL ? strstr (text, "<track ") : NULL;
  int track = 0;

  if (tag != NULL && ie_xml_attr (tag, "name", name, sizeof name))
    {
      struct Laps *laps = laps_instance ();
      TrackRecord rec;
      int t;

      Java_com_obrivik_gpslibrary_model_POISetImporter_importFile (env, NULL, jpath, JNI_FALSE, NULL);
      for (t = 1; track == 0 && t <= laps_num_real_tracks (laps); t++)
        if (laps_get_track (laps, t, &rec) && strncmp (rec.name, name, sizeof rec.name) == 0 && pois_count_for_track (pois_instance (), t) > 0)
          track = t;
      if (track > 0 && reimport)
        Java_com_obrivik_gpslibrary_model_Laps_invalidateTrack (env, self, track);
    }
  gl_trace (25, 1, "Laps::importTrack (product %d, type %d, %s, until %lld, order %d, %s): track %d", productId, addOnsType,
            gl_utf8_buf (env, direction, variant, sizeof variant), (long long)purchasedUntil, sortOrder, path != NULL ? path : "", track);
  free (text);
  free (path);
  ie_call_listener (env, listener, "onCompletion", "(ZI)V", (jboolean)(track > 0), (jint)(track > 0 ? track : LAPS_NO_TRACK));
}

/* ---- lap boundaries ---- */

/* Finds the lap's passes of its track's start/finish triggers again and splits it there: each part between two passes
   becomes a triggered lap, the parts before the first and after the last incomplete ones. The fix of a pass ends one
   lap and starts the next. mode: the corridor a pass lies in (0 default 25 m, 1 narrow 15 m, 2 wide 30 m, 3 very wide
   60 m). The listener hears true when laps were added. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Laps_recalculateLap (JNIEnv *env, jobject self, jint lapIndex, jint mode, jobject listener)
{
  static const double corridor10[] = { 250, 150, 300, 600 };
  double corridor = corridor10[mode >= 0 && mode < 4 ? mode : 0];
  struct Laps *laps = laps_instance ();
  struct POIs *pois = pois_instance ();
  StoreTable *records = ie_records ();
  int i, k, n = 0, from, numCuts = 0, numTriggers = 0, added = 0;
  GPSRecord *r = NULL;
  GPSCoordinate triggers[16];
  int *cuts = NULL;
  bool *passed = NULL;
  LapRecord lap;
  POIRecord poi;

  (void)self;
  if (laps_get (laps, lapIndex, &lap) && pois != NULL && pois->pois != NULL)
    for (i = 0; i < store_count (pois->pois) && numTriggers < 16; i++)
      if (store_get (pois->pois, i, &poi, sizeof poi) >= 0 && poi.trackIndex == lap.trackIndex && poi.triggerType == TRIGGER_START_FINISH)
        triggers[numTriggers++] = poi.pos;
  if (numTriggers > 0)
    r = lap_fixes (lapIndex, &n, &from);
  cuts = n > 0 ? malloc ((size_t)n * sizeof *cuts) : NULL;
  passed = n > 0 ? calloc ((size_t)n, sizeof *passed) : NULL;
  /* a pass: the fix nearest to a trigger while the path runs inside its corridor */
  for (k = 0; passed != NULL && k < numTriggers; k++)
    {
      int nearest = -1;
      double best = 0;

      for (i = 0; i <= n; i++)
        {
          double d = i < n ? geo_distance10 (&r[i].gpsFix.pos, &triggers[k]) : corridor;

          if (d < corridor && (nearest < 0 || d < best))
            nearest = i, best = d;
          else if (d >= corridor && nearest >= 0)
            passed[nearest] = true, nearest = -1;
        }
    }
  for (i = 1; cuts != NULL && i < n - 1; i++)
    if (passed[i])
      cuts[numCuts++] = i;
  if (numCuts > 0)
    {
      /* the parts: [0, cut 1], [cut 1, cut 2], ... [cut k, n - 1]; the records of the lap are rewritten in place */
      for (i = store_count (records) - 1; i >= 0; i--)
        {
          GPSRecord other;

          if (store_get (records, i, &other, sizeof other) < 0)
            continue;
          if (other.lapIndex == lapIndex)
            store_delete (records, i);
          else if (other.lapIndex > lapIndex && other.lapIndex != LAPS_NO_LAP)
            other.lapIndex += numCuts, store_update (records, i, &other, sizeof other);
        }
      for (k = 0; k <= numCuts; k++)
        {
          int start = k == 0 ? 0 : cuts[k - 1], end = k == numCuts ? n - 1 : cuts[k];
          LapRecord part = lap;

          for (i = start; i <= end; i++)
            {
              GPSRecord x = r[i];

              x.lapIndex = lapIndex + k;
              x.ticksFromStart100 = r[i].ticksFromStart100 - r[start].ticksFromStart100;
              x.distanceFromStart10 = r[i].distanceFromStart10 - r[start].distanceFromStart10;
              store_insert (records, from++, &x, sizeof x);
            }
          part.lapTime100 = r[end].ticksFromStart100 - r[start].ticksFromStart100;
          part.overallDistance10 = r[end].distanceFromStart10 - r[start].distanceFromStart10;
          part.dateAndTimeInSeconds = lap.dateAndTimeInSeconds + r[start].ticksFromStart100 / 100;
          part.lapRecordingType = (int16_t)((start > 0 || passed[0]) && (end < n - 1 || passed[n - 1]) ? 2 : 3);
          memset (&part.intermediateTimes, 0, sizeof part.intermediateTimes);
          /* a raw video holds the video position of its lap's end: the part ends earlier by the time after it */
          for (i = 0; i < part.numRawVideos && i < LAPS_MAX_RAW_VIDEOS; i++)
            part.rawSyncPoints100[i] -= r[n - 1].ticksFromStart100 - r[end].ticksFromStart100;
          if (k == 0)
            store_update (laps->lapTimes, lapIndex, &part, sizeof part);
          else if (store_insert (laps->lapTimes, lapIndex + k, &part, sizeof part) >= 0)
            added++;
        }
      store_checkpoint (records);
      store_checkpoint (laps->lapTimes);
    }
  gl_trace (25, 1, "Laps::recalculateLap (%d, mode %d): %d triggers, %d fixes, %d laps added", lapIndex, mode, numTriggers, n, added);
  free (r);
  free (cuts);
  free (passed);
  ie_call_listener (env, listener, "onResult", "(Z)V", (jboolean)(added > 0));
}
