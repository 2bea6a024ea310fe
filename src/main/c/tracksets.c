/* TrackSetConflicts of GPSLibrary: track sets whose triggers lie so close that laps can't be told apart. */
#include <stdlib.h>
#include <string.h>
#include "gpslib.h"
#include "laps.h"
#include "pois.h"

#define ALL_TRACKS 255
#define CONFLICT_DISTANCE10 500 /* triggers of two track sets closer than 50 m conflict */

/* The triggers (POIs with a trigger type) of the track sets, loaded once per call. */
typedef struct {
  POIRecord *pois;
  int n;
} Triggers;

static void load (Triggers *t)
{
  struct POIs *pois = pois_instance ();
  int i, count = pois != NULL && pois->pois != NULL ? store_count (pois->pois) : 0;

  t->n = 0;
  t->pois = count > 0 ? malloc ((size_t)count * sizeof *t->pois) : NULL;
  for (i = 0; t->pois != NULL && i < count; i++)
    if (store_get (pois->pois, i, &t->pois[t->n], sizeof *t->pois) >= 0 && t->pois[t->n].triggerType > 0)
      t->n++;
}

/* True when a trigger of track a lies within the conflict distance of a trigger of track b (a != b). */
static bool sets_conflict (const Triggers *t, int a, int b)
{
  int i, j;

  if (a == b)
    return false;
  for (i = 0; i < t->n; i++)
    if (t->pois[i].trackIndex == a)
      for (j = 0; j < t->n; j++)
        if (t->pois[j].trackIndex == b && geo_distance10 (&t->pois[i].pos, &t->pois[j].pos) < CONFLICT_DISTANCE10)
          return true;
  return false;
}

/* True when track set `track` (255: any) conflicts with track set `other` (255: any). */
static bool conflicts (const Triggers *t, int track, int other)
{
  int i, j;

  for (i = 0; i < t->n; i++)
    if (track == ALL_TRACKS || t->pois[i].trackIndex == track)
      for (j = 0; j < t->n; j++)
        if ((other == ALL_TRACKS || t->pois[j].trackIndex == other) && t->pois[i].trackIndex != t->pois[j].trackIndex
            && geo_distance10 (&t->pois[i].pos, &t->pois[j].pos) < CONFLICT_DISTANCE10)
          return true;
  return false;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_TrackSetConflicts_hasConflicts (JNIEnv *env, jclass cls, jint activeTracks, jint sampledTracks)
{
  Triggers t;
  bool result;

  (void)env, (void)cls;
  load (&t);
  result = conflicts (&t, activeTracks, sampledTracks);
  free (t.pois);
  return result;
}

/* The names of the track sets that conflict with track set `includeTracks` (255: all that conflict with
   any other), ", "-separated; null when there are none. */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_TrackSetConflicts_conflictingTracks (JNIEnv *env, jclass cls, jint includeTracks)
{
  struct Laps *laps = laps_instance ();
  int track, tracks = laps != NULL ? laps_num_real_tracks (laps) : 0;
  char names[1024] = "";
  TrackRecord rec;
  Triggers t;

  (void)cls;
  load (&t);
  for (track = 1; track <= tracks; track++)
    if (track != includeTracks && conflicts (&t, track, includeTracks) && laps_get_track (laps, track, &rec))
      {
        rec.name[sizeof rec.name - 1] = '\0';
        if (strlen (names) + strlen (rec.name) + 3 < sizeof names)
          {
            if (names[0] != '\0')
              strcat (names, ", ");
            strcat (names, rec.name);
          }
      }
  free (t.pois);
  return names[0] != '\0' ? gl_jstr (env, names) : NULL;
}

/* Removes the triggers of the track sets that conflict with the set in ioActiveTracksIndices (255: of every
   set that conflicts with one before it). Tracks keep their indices, so the index given stays valid. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_TrackSetConflicts_purgeConflictingTrackSets (JNIEnv *env, jclass cls, jobject ioActiveTracksIndices)
{
  struct POIs *pois = pois_instance ();
  int active = ioActiveTracksIndices != NULL ? gl_out_get_int (env, ioActiveTracksIndices) : ALL_TRACKS;
  int i, j, purged = 0;
  Triggers t;
  POIRecord poi;
  bool *drop;

  (void)cls;
  if (pois == NULL || pois->pois == NULL)
    return;
  load (&t);
  drop = calloc (256, sizeof *drop);
  for (i = 0; drop != NULL && i < 256; i++)
    if (active != ALL_TRACKS)
      drop[i] = sets_conflict (&t, active, i);
    else
      for (j = 0; j < i && !drop[i]; j++)
        drop[i] = !drop[j] && sets_conflict (&t, j, i);
  for (i = store_count (pois->pois) - 1; drop != NULL && i >= 0; i--)
    if (store_get (pois->pois, i, &poi, sizeof poi) >= 0 && poi.trackIndex >= 0 && poi.trackIndex < 256 && drop[poi.trackIndex])
      store_delete (pois->pois, i), purged++;
  if (purged > 0)
    store_checkpoint (pois->pois);
  free (drop);
  free (t.pois);
}
