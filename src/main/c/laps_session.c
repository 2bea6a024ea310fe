/* Laps of the live session in GPSLibrary: the lap count of the
   current session, its best lap, the reference lap, laps of a track one by one, the laps left to the pit stop,
   the manual intermediate, and the online groups and tracks the timing shares its positions with. */
#include <stdlib.h>
#include "gpslib.h"
#include "fixes.h"
#include "importexport.h"
#include "lapengine.h"
#include "laptimes.h"
#include "positionsets.h"

JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_Laps_getLapTime (JNIEnv *env, jobject self, jint index);

/* When a stored lap ended (palm local seconds). */
static int64_t lap_end (const LapRecord *lap)
{
  return lap->dateAndTimeInSeconds + lap->lapTime100 / 100;
}

/* The number of the lap in the current session: of the running lap that began at timeLapped (palm local
   seconds), or with 2147483648 (no lap runs) the number of laps of the session that ended last, while it is
   current (its last lap ended less than LT_SESSION_GAP ago). A session's laps are on one track, each begun
   within LT_SESSION_GAP of the one before. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Laps_getNumLapInCurrentSession (JNIEnv *env, jobject self, jlong timeLapped)
{
  int n, first, last, count = 0;
  LapRecord *all = lt_all (&n);
  bool running = timeLapped != GL_INVALID_TIME;
  int64_t at = running ? timeLapped : gl_palm_seconds_now ();

  (void)env, (void)self;
  if (n > 0 && at >= all[n - 1].dateAndTimeInSeconds && at - lap_end (&all[n - 1]) <= LT_SESSION_GAP
      && (!running || lap_running_track () == all[n - 1].trackIndex))
    count = lt_session (all, n, n - 1, &first, &last);
  free (all);
  return running ? count + 1 : count;
}

/* The fastest lap of the session that ended last, 65535 without laps. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Laps_getLastSessionBestLap (JNIEnv *env, jobject self)
{
  int n, first, last, i, best = LAPS_NO_LAP;
  LapRecord *all = lt_all (&n);

  (void)env, (void)self;
  if (n > 0 && lt_session (all, n, n - 1, &first, &last) > 0)
    for (i = first; i <= last; i++)
      if (all[i].lapTime100 > 0 && all[i].lapRecordingType != 3 && (best == LAPS_NO_LAP || all[i].lapTime100 < all[best].lapTime100))
        best = i;
  free (all);
  return best;
}

/* The reference lap the chrono compares the running lap with. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Laps_getReferenceLapIndexForCurrent (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return lap_reference_index ();
}

/* The track's laps in turn: the first from lap `from` on (resultIndex gets its index); null when there is none. */
static jobject lap_of_track_from (JNIEnv *env, jobject self, jobject resultIndex, int track, int from)
{
  struct Laps *laps = laps_instance ();
  LapRecord lap;
  int i;

  for (i = from < 0 ? 0 : from; i < laps_num_laps (laps); i++)
    if (laps_get (laps, i, &lap) && lap.trackIndex == track)
      {
        gl_out_int (env, resultIndex, i);
        return Java_com_obrivik_gpslibrary_model_Laps_getLapTime (env, self, i);
      }
  gl_out_int (env, resultIndex, LAPS_NO_LAP);
  return NULL;
}

JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_Laps_getFirstLapTimeFromTrack (JNIEnv *env, jobject self, jobject resultIndex, jint track)
{
  return lap_of_track_from (env, self, resultIndex, track, 0);
}

/* The lap of the track after the one resultIndex holds. */
JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_Laps_getNextLapTimeFromTrack (JNIEnv *env, jobject self, jobject resultIndex, jint track)
{
  return lap_of_track_from (env, self, resultIndex, track, gl_out_get_int (env, resultIndex) + 1);
}

/* Laps (* 10) the fuel left lasts at the fuel the last lap took (the OBD fuel level at its first and last
   recorded fix); 0xffff when unknown. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_LapTimerEngine_getCurrentLaps10ToPit (JNIEnv *env, jobject self)
{
  struct Fixes *fixes = fixes_instance ();
  StoreTable *t = ie_records ();
  int last = laps_num_laps (laps_instance ()) - 1, i, startFuel = -1, endFuel = -1;
  GPSRecord r;

  (void)env, (void)self;
  for (i = 0; last >= 0 && i < store_count (t); i++)
    if (store_get (t, i, &r, sizeof r) >= 0 && r.lapIndex == last)
      {
        if (startFuel < 0)
          startFuel = r.obdFix.fuelLevel100;
        endFuel = r.obdFix.fuelLevel100;
      }
  if (!fixes->hasOBD || startFuel <= endFuel)
    return 0xffff;
  return fixes->fused.obdFix.fuelLevel100 * 10 / (startFuel - endFuel);
}

/* The intermediate button: the running lap's next split now. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_LapTimerEngine_stopManualIntermediate (JNIEnv *env, jobject self, jobject action)
{
  (void)self;
  gl_out_short (env, action, (jshort)lap_manual_intermediate ());
}

/* The IDs of the active online groups and track sets, and the current track's online ID. */
JNIEXPORT jintArray JNICALL Java_com_obrivik_gpslibrary_model_LapTimerEngine_getActiveGroupOrTrackIDs (JNIEnv *env, jobject self)
{
  struct PositionSets *ps = positionsets_instance ();
  int n = store_count (ps->sets), i, count = 0, current = laps_current_track (laps_instance ());
  jint *ids = malloc ((size_t)(n + 1) * sizeof *ids);
  PositionSetRecord rec;
  TrackRecord track;
  jintArray out;

  (void)self;
  if (ids == NULL)
    return NULL;
  for (i = 0; i < n; i++)
    if (positionsets_get (ps, i, &rec) && rec.status == 1)
      ids[count++] = rec.groupOrTrackID;
  if (current != 0 && laps_get_track (laps_instance (), current, &track) && track.trackID != 0)
    {
      for (i = 0; i < count && ids[i] != track.trackID; i++)
        ;
      if (i == count)
        ids[count++] = track.trackID;
    }
  out = gl_int_array (env, ids, count);
  free (ids);
  return out;
}
