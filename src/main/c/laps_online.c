/* Laps of GPSLibrary: the current track's online ID and the
   lap that draws a track. */
#include "gpslib.h"
#include "laps.h"

/* The online ID of the current track; 0 (PositionSets.currentGroupIndex) when there is none or it has none. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Laps_getCurrentTrackID (JNIEnv *env, jobject self)
{
  struct Laps *laps = laps_instance ();
  TrackRecord track;

  (void)env, (void)self;
  return laps_get_track (laps, laps_current_track (laps), &track) ? track.trackID : 0;
}

/* The lap that shows the track: its fastest lap with recorded fixes; LAPS_NO_LAP when it has none. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Laps_getLapIndexForVizualizationForTrack (JNIEnv *env, jobject self, jint trackIndex)
{
  struct Laps *laps = laps_instance ();
  int best = LAPS_NO_LAP, n = laps_num_laps (laps);
  int64_t bestTime = 0;
  LapRecord lap;

  (void)env, (void)self;
  for (int i = 0; trackIndex > 0 && trackIndex != LAPS_NO_TRACK && i < n; i++)
    if (laps_get (laps, i, &lap) && lap.trackIndex == trackIndex && lap.hasData && lap.lapTime100 > 0
        && (best == LAPS_NO_LAP || lap.lapTime100 < bestTime))
      {
        best = i;
        bestTime = lap.lapTime100;
      }
  return best;
}
