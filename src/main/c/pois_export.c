/* POI set export of GPSLibrary: a track's POIs and triggers written
   as a POI set file (.hpoil) in the app's cache dir, for the certification mail. */
#include <string.h>
#include "gpslib.h"
#include "importexport.h"
#include "pois.h"

/* The file name of a track's POI set: its name with the characters a file name can't hold as '_', and ".hpoil";
   null for a track that doesn't exist. */
static bool export_name (int trackIndex, char *buf, size_t size)
{
  TrackRecord track;
  char *p;

  if (!laps_get_track (laps_instance (), trackIndex, &track))
    return false;
  track.name[sizeof track.name - 1] = '\0';
  snprintf (buf, size, "%s.hpoil", track.name[0] != '\0' ? track.name : "POISet");
  for (p = buf; *p != '\0'; p++)
    if (strchr ("/\\:*?\"<>|", *p) != NULL || (unsigned char)*p < ' ')
      *p = '_';
  return true;
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_POIs_exportFilename (JNIEnv *env, jobject self, jint trackIndex)
{
  char name[96];

  (void)self;
  return export_name (trackIndex, name, sizeof name) ? gl_jstr (env, name) : NULL;
}

/* Writes the POI set of a track to the cache dir under exportFilename; false when the track has no POIs or the file
   can't be written. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_POIs_exportPOIsForTrack (JNIEnv *env, jobject self, jint trackIndex)
{
  char name[96], path[1024];

  (void)self;
  return export_name (trackIndex, name, sizeof name) && pois_count_for_track (pois_instance (), trackIndex) > 0
    && ie_tmp_path (env, name, path, sizeof path) && ie_write_poi_set (trackIndex, path);
}
