/* Laps of GPSLibrary: lap times and tracks on the record store. */
#include <string.h>
#include "gpslib.h"
#include "laps.h"
#include "pois.h"
#include "prefs.h"

static struct Laps laps_object;

/* Opens the tables on first use; a Tracks table that is empty (new, or recovered from a backup without it)
   gets its track 0 again. */
static struct Laps *laps_open (void)
{
  if (laps_object.lapTimes == NULL)
    laps_object.lapTimes = store_open ("LapTimes", sizeof (LapRecord));
  if (laps_object.tracks == NULL)
    laps_object.tracks = store_open ("Tracks", sizeof (TrackRecord));
  if (laps_object.tracks != NULL && store_count (laps_object.tracks) == 0)
    {
      /* track 0 stands for "no track"; real tracks start at 1 */
      TrackRecord none;

      memset (&none, 0, sizeof none);
      store_append (laps_object.tracks, &none, sizeof none);
      store_checkpoint (laps_object.tracks);
    }
  return &laps_object;
}

struct Laps *laps_instance (void)
{
  return laps_open ();
}

void laps_module_init (void)
{
  laps_open ();
}

void laps_module_shutdown (void)
{
  store_checkpoint (laps_object.lapTimes);
  store_checkpoint (laps_object.tracks);
}

int laps_num_laps (struct Laps *laps)
{
  return store_count (laps->lapTimes);
}

bool laps_get (struct Laps *laps, int lapIndex, LapRecord *lap)
{
  return store_get (laps->lapTimes, lapIndex, lap, sizeof *lap) >= 0;
}

int laps_append (struct Laps *laps, const LapRecord *lap)
{
  int index = store_append (laps->lapTimes, lap, sizeof *lap);

  store_checkpoint (laps->lapTimes);
  return index;
}

int laps_num_real_tracks (struct Laps *laps)
{
  int n = store_count (laps->tracks);

  return n > 0 ? n - 1 : 0;
}

bool laps_get_track (struct Laps *laps, int trackIndex, TrackRecord *track)
{
  return trackIndex > 0 && store_get (laps->tracks, trackIndex, track, sizeof *track) >= 0;
}

int laps_current_track (struct Laps *laps)
{
  int track = (int)prefs_get_int ("currentTrack", 0);

  return track > 0 && track <= laps_num_real_tracks (laps) ? track : 0;
}

/* The one Laps object (every Java Laps handle has it as its peer). */
static struct Laps *self_laps (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return laps_open ();
}

/* ---- natives ---- */

/* Laps reads no Java fields of its own: nothing to cache. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Laps_initIDs (JNIEnv *env, jclass cls)
{
  (void)env, (void)cls;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Laps_getNumRealTracks (JNIEnv *env, jobject self)
{
  return laps_num_real_tracks (self_laps (env, self));
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Laps_getTracknameFromTrack (JNIEnv *env, jobject self, jint trackIndex)
{
  TrackRecord track;

  if (!laps_get_track (self_laps (env, self), trackIndex, &track))
    return gl_jstr (env, "");
  track.name[sizeof track.name - 1] = 0;
  return gl_jstr (env, track.name);
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Laps_getCertificateForTrack (JNIEnv *env, jobject self, jint trackIndex)
{
  TrackRecord track;

  return laps_get_track (self_laps (env, self), trackIndex, &track) ? track.certificate : 0;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Laps_getTrackIDForTrack (JNIEnv *env, jobject self, jint trackIndex)
{
  TrackRecord track;

  return laps_get_track (self_laps (env, self), trackIndex, &track) ? track.trackID : 0;
}

/* Registers a track under its online ID: registerTrack(trackID, certificate, firstSpot, lastSpot, distance10,
   trackIndex, points), as LapTimerApplication.onLibraryReady calls it (ID 1070 with 3957.0 m for track 1).
   Null spots keep the track's own. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Laps_registerTrack (JNIEnv *env, jobject self, jint trackID, jint certificate,
                                                                             jobject firstSpot, jobject lastSpot, jlong distance10,
                                                                             jint trackIndex, jint points)
{
  struct Laps *laps = self_laps (env, self);
  TrackRecord track;

  if (!laps_get_track (laps, trackIndex, &track))
    return;
  track.trackID = trackID;
  track.certificate = certificate;
  coord_from_java (env, firstSpot, &track.firstSpot);
  coord_from_java (env, lastSpot, &track.lastSpot);
  track.distance10 = distance10;
  track.points = points;
  store_update (laps->tracks, trackIndex, &track, sizeof track);
  store_checkpoint (laps->tracks);
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Laps_getNumLapTimesFromTrack (JNIEnv *env, jobject self, jint trackIndex)
{
  struct Laps *laps = self_laps (env, self);
  LapRecord lap;
  int i, n = 0;

  for (i = 0; i < laps_num_laps (laps); i++)
    if (laps_get (laps, i, &lap) && lap.trackIndex == trackIndex)
      n++;
  return n;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Laps_getOverallNumLapTimes (JNIEnv *env, jobject self)
{
  return laps_num_laps (self_laps (env, self));
}

/* Laps whose date (local time) is today. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Laps_getOverallNumLapTimesToday (JNIEnv *env, jobject self)
{
  struct Laps *laps = self_laps (env, self);
  int64_t today = gl_palm_seconds_now () / 86400;
  LapRecord lap;
  int i, n = 0;

  for (i = 0; i < laps_num_laps (laps); i++)
    if (laps_get (laps, i, &lap) && lap.dateAndTimeInSeconds / 86400 == today)
      n++;
  return n;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Laps_getCurrentTrack (JNIEnv *env, jobject self)
{
  return laps_current_track (self_laps (env, self));
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Laps_getLastLapIndex (JNIEnv *env, jobject self)
{
  int n = laps_num_laps (self_laps (env, self));

  return n > 0 ? n - 1 : LAPS_NO_LAP;
}

/* The track of a lap (LAPS_NO_TRACK for none). */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Laps_getTrackLapTime (JNIEnv *env, jobject self, jint lapIndex)
{
  LapRecord lap;

  return laps_get (self_laps (env, self), lapIndex, &lap) ? lap.trackIndex : LAPS_NO_TRACK;
}

/* The lap index of the n-th (0 = oldest) lap of a track, LAPS_NO_LAP when it has fewer. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Laps_getLapTimeIndexFromRelativeIndex (JNIEnv *env, jobject self, jint trackIndex,
                                                                                                jint relative)
{
  struct Laps *laps = self_laps (env, self);
  LapRecord lap;
  int i;

  for (i = 0; i < laps_num_laps (laps); i++)
    if (laps_get (laps, i, &lap) && lap.trackIndex == trackIndex && relative-- == 0)
      return i;
  return LAPS_NO_LAP;
}

/* A track is a track set when it has POIs or triggers. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Laps_isTrackSet (JNIEnv *env, jobject self, jint trackIndex)
{
  return trackIndex > 0 && trackIndex <= laps_num_real_tracks (self_laps (env, self))
    && pois_count_for_track (pois_instance (), trackIndex) > 0;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Laps_getNumTrackSets (JNIEnv *env, jobject self)
{
  struct Laps *laps = self_laps (env, self);
  int t, n = 0;

  for (t = 1; t <= laps_num_real_tracks (laps); t++)
    if (pois_count_for_track (pois_instance (), t) > 0)
      n++;
  return n;
}

/* The name of the current track, null when none is selected. */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Laps_getCurrentTrackname (JNIEnv *env, jobject self)
{
  struct Laps *laps = self_laps (env, self);
  TrackRecord track;

  if (!laps_get_track (laps, laps_current_track (laps), &track))
    return NULL;
  track.name[sizeof track.name - 1] = 0;
  return gl_jstr (env, track.name);
}

/* The track of that name, LAPS_NO_TRACK when there is none. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Laps_getTrackFromTrackname (JNIEnv *env, jobject self, jstring name)
{
  struct Laps *laps = self_laps (env, self);
  TrackRecord track;
  char wanted[sizeof track.name];
  int t;

  gl_utf8_buf (env, name, wanted, sizeof wanted);
  for (t = 1; t <= laps_num_real_tracks (laps); t++)
    if (laps_get_track (laps, t, &track) && strncmp (track.name, wanted, sizeof track.name) == 0)
      return t;
  return LAPS_NO_TRACK;
}

/* A new user track (certificate 0) at the end; LAPS_NO_TRACK for an empty name or when track indexes run out. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Laps_addTrack (JNIEnv *env, jobject self, jstring name)
{
  struct Laps *laps = self_laps (env, self);
  TrackRecord track;
  int index;

  memset (&track, 0, sizeof track);
  gl_utf8_buf (env, name, track.name, sizeof track.name);
  if (track.name[0] == 0 || laps_num_real_tracks (laps) + 1 >= LAPS_NO_TRACK)
    return LAPS_NO_TRACK;
  index = store_append (laps->tracks, &track, sizeof track);
  store_checkpoint (laps->tracks);
  return index >= 0 ? index : LAPS_NO_TRACK;
}
