/* Status and approach of GPSLibrary: whether the live GPS fix is
   usable, the fused record being recorded, the POI ahead that the vehicle approaches, and the chrono waiting at a
   track's last intermediate. */
#include <stdlib.h>
#include "gpslib.h"
#include "fixes.h"
#include "importexport.h"
#include "lapengine.h"
#include "pois.h"

#define NO_POI 0xffff
#define REALTIME_TICKS 300        /* a GPS fix is live for 3 s after it came */
#define APPROACH_DISTANCE10 10000 /* a POI is approached from 1 km */
#define MOVING_SPEED10 50         /* from 5 km/h on, only a POI ahead (within 90 degrees of the course) counts */
#define TRIGGER_INTERMEDIATE 4

/* The live GPS fix: it has a position and came within the last REALTIME_TICKS. */
static const GPSFix *live_fix (void)
{
  struct Fixes *fixes = fixes_instance ();

  if (!fixes->hasGPS || !gpsfix_has_fix (&fixes->fused.gpsFix) || gl_ticks_now () - fixes->gpsTicks > REALTIME_TICKS)
    return NULL;
  return &fixes->fused.gpsFix;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Fixes_isRealtimeGPSFixUsable (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return live_fix () != NULL;
}

/* Record 0 is the fused record being recorded now (the newest fix of each sensor); another number is the
   stored record of that number. Filled into `record` (a new one when null); null when there is no such record. */
JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getFusedRecordingRecord (JNIEnv *env, jobject self, jlong number, jobject record)
{
  GPSRecord r;

  (void)self;
  if (number == 0)
    r = fixes_instance ()->fused;
  else if (number < 0 || store_get (ie_records (), (int)number, &r, sizeof r) < 0)
    return NULL;
  if (record == NULL)
    return record_new (env, &r);
  record_to_java (env, &r, record);
  return record;
}

/* The nearest POI within APPROACH_DISTANCE10 of the live fix (ahead of it while moving); NO_POI when none. */
static int approach_poi (POIRecord *found)
{
  const GPSFix *fix = live_fix ();
  StoreTable *t = pois_instance ()->pois;
  POIRecord poi;
  double best = APPROACH_DISTANCE10;
  int i, index = NO_POI;

  for (i = 0; fix != NULL && i < store_count (t); i++)
    {
      double d;

      if (store_get (t, i, &poi, sizeof poi) < 0 || (d = geo_distance10 (&fix->pos, &poi.pos)) > best)
        continue;
      if (fix->gpsSpeed10 >= MOVING_SPEED10)
        {
          double off = geo_course10 (&fix->pos, &poi.pos) - fix->direction10;

          while (off > 1800)
            off -= 3600;
          while (off < -1800)
            off += 3600;
          if (off > 900 || off < -900)
            continue;
        }
      best = d;
      index = i;
      *found = poi;
      found->description[sizeof found->description - 1] = '\0';
    }
  return index;
}

JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_POIs_getApproachPOI (JNIEnv *env, jobject self)
{
  POIRecord poi;

  (void)self;
  return approach_poi (&poi) != NO_POI ? pois_poi_to_java (env, &poi) : NULL;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_POIs_getApproachPOIIndex (JNIEnv *env, jobject self)
{
  POIRecord poi;

  (void)env, (void)self;
  return approach_poi (&poi);
}

/* The approached POI's description ("" when it has none); null when no POI is approached. */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_POIs_getApproachDescription (JNIEnv *env, jobject self)
{
  POIRecord poi;

  (void)self;
  return approach_poi (&poi) != NO_POI ? gl_jstr (env, poi.description) : NULL;
}

/* The running lap passed the last intermediate of its track and waits for the finish. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_SportChronoEngine_isWaitingAtLastIntermediate (JNIEnv *env, jobject self)
{
  StoreTable *t = pois_instance ()->pois;
  POIRecord poi;
  int track, passed, i, n = 0;

  (void)env, (void)self;
  if (!lap_running_intermediates (&track, &passed) || passed == 0)
    return JNI_FALSE;
  for (i = 0; i < store_count (t); i++)
    if (store_get (t, i, &poi, sizeof poi) >= 0 && poi.trackIndex == track && poi.triggerType == TRIGGER_INTERMEDIATE)
      n++;
  return passed >= n;
}
