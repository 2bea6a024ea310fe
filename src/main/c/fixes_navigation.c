/* Navigation of GPSLibrary: the target (a position, or the
   POI set with Fixes.setNavigationPOI), and what remains to it from the live GPS fix. */
#include <math.h>
#include "gpslib.h"
#include "fixes.h"
#include "pois.h"

#define NO_POI 0xffff
#define NO_COURSE (-32768)

/* Status: 0 none, 1 to the target position, 2 on a course. */
static struct {
  bool hasPos;
  GPSCoordinate pos;
  int status;
  int16_t course;
} N = { .course = NO_COURSE };

/* The navigation POI of triggers.c. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getNavigationPOI (JNIEnv *env, jobject self);
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Fixes_setNavigationPOI (JNIEnv *env, jobject self, jlong i);

static bool live_position (GPSCoordinate *pos)
{
  struct Fixes *fixes = fixes_instance ();

  if (!fixes->hasGPS || !gpsfix_has_fix (&fixes->fused.gpsFix))
    return false;
  *pos = fixes->fused.gpsFix.pos;
  return true;
}

/* Distance (1/10 m) left to the target; -1 when not navigating to one or without a fix. */
static int64_t remaining10 (void)
{
  GPSCoordinate here;

  return N.status == 1 && live_position (&here) ? llround (geo_distance10 (&here, &N.pos)) : -1;
}

/* Seconds to the target at the continuous trip's average speed moving (else the live speed); 0 when unknown. */
static int64_t seconds_to_arrival (void)
{
  int64_t d = remaining10 ();
  int32_t speed10 = fixes_trip_moving_average10 (true);

  if (speed10 <= 0)
    speed10 = fixes_instance ()->fused.gpsFix.gpsSpeed10;
  return d >= 0 && speed10 > 0 ? llround (d * 3.6 / speed10) : 0;
}

/* Starts navigating: to destination when one is given, else to the navigation POI, else to the position set
   last, else on the course set. False without a target. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Fixes_startNavigation (JNIEnv *env, jobject self, jobject destination)
{
  int poi = Java_com_obrivik_gpslibrary_model_Fixes_getNavigationPOI (env, self);
  POIRecord rec;

  if (destination != NULL)
    {
      coord_from_java (env, destination, &N.pos);
      N.hasPos = true;
      Java_com_obrivik_gpslibrary_model_Fixes_setNavigationPOI (env, self, NO_POI);
    }
  else if (poi != NO_POI && store_get (pois_instance ()->pois, poi, &rec, sizeof rec) >= 0)
    {
      N.pos = rec.pos;
      N.hasPos = true;
    }
  N.status = N.hasPos ? 1 : N.course != NO_COURSE ? 2 : 0;
  return N.status != 0;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Fixes_stopNavigation (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  N.status = 0;
}

/* A position as the target (it replaces the navigation POI); null clears it. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Fixes_setNavigationPos (JNIEnv *env, jobject self, jobject toPosition)
{
  N.hasPos = toPosition != NULL;
  if (N.hasPos)
    coord_from_java (env, toPosition, &N.pos);
  Java_com_obrivik_gpslibrary_model_Fixes_setNavigationPOI (env, self, NO_POI);
}

/* The target position into returnToPosition (may be null); false when there is none. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getNavigationPos (JNIEnv *env, jobject self, jobject returnToPosition)
{
  (void)self;
  if (N.hasPos && returnToPosition != NULL)
    coord_to_java (env, &N.pos, returnToPosition);
  return N.hasPos;
}

/* The course navigated on (1/10 degree), -32768 without one. */
JNIEXPORT jshort JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getNavigationCourse (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return N.course;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getNavigationStatus (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return N.status;
}

/* Distance (1/10 m) from the live fix to the target, 0 when unknown. */
JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getRemainingNavigationDistance (JNIEnv *env, jobject self)
{
  int64_t d = remaining10 ();

  (void)env, (void)self;
  return d > 0 ? d : 0;
}

/* Course (1/10 degree) from the live fix to the target, or the course navigated on; -32768 when unknown. */
JNIEXPORT jshort JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getRemainingCourse (JNIEnv *env, jobject self)
{
  GPSCoordinate here;

  (void)env, (void)self;
  if (N.status == 1 && live_position (&here))
    return (jshort)lround (geo_course10 (&here, &N.pos)) % 3600;
  return N.status == 2 ? N.course : NO_COURSE;
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getSecondsToArrival (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return seconds_to_arrival ();
}

/* When the target is reached (palm local seconds), 0 when unknown. */
JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getEstimatedTimeOfArrival (JNIEnv *env, jobject self)
{
  int64_t s = seconds_to_arrival ();

  (void)env, (void)self;
  return s > 0 ? gl_palm_seconds_now () + s : 0;
}
