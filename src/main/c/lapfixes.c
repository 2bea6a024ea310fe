/* Recorded fixes of laps in GPSLibrary: the Fixes natives that read and edit the GPSRecords table for the lap screens. */
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include "gpslib.h"
#include "importexport.h"

/* A record number is the record's index in GPSRecords; the records of a lap stand together, oldest first. */
static bool record_at (long n, GPSRecord *r)
{
  return n >= 0 && store_get (ie_records (), (int)n, r, sizeof *r) >= 0;
}

/* The first and last record numbers of a lap; false when it has none. */
static bool lap_span (int lap, long *first, long *last)
{
  StoreTable *t = ie_records ();
  GPSRecord r;
  int i, n = store_count (t);

  *first = *last = -1;
  for (i = 0; i < n; i++)
    if (store_get (t, i, &r, sizeof r) >= 0 && r.lapIndex == lap)
      {
        if (*first < 0)
          *first = i;
        *last = i;
      }
  return *first >= 0;
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getOverallRecords (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return store_count (ie_records ());
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getNumRecords (JNIEnv *env, jobject self, jint lap)
{
  long first, last;

  (void)env, (void)self;
  return lap_span (lap, &first, &last) ? last - first + 1 : 0;
}

/* The lap's distance: the distance from start of its last record. */
JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getOverallDistance (JNIEnv *env, jobject self, jint lap)
{
  long first, last;
  GPSRecord r;

  (void)env, (void)self;
  return lap_span (lap, &first, &last) && record_at (last, &r) ? r.distanceFromStart10 : 0;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getRecord (JNIEnv *env, jobject self, jlong n, jobject rec)
{
  GPSRecord r;

  (void)self;
  if (!record_at (n, &r))
    return JNI_FALSE;
  record_to_java (env, &r, rec);
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Fixes_changeRecord (JNIEnv *env, jobject self, jlong n, jobject rec)
{
  GPSRecord r;

  (void)self;
  if (rec == NULL || !record_at (n, &r))
    return JNI_FALSE;
  record_from_java (env, rec, &r);
  store_update (ie_records (), (int)n, &r, sizeof r);
  store_checkpoint (ie_records ());
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Fixes_deleteRecord (JNIEnv *env, jobject self, jlong n)
{
  (void)env, (void)self;
  if (n < 0 || n > 0x7fffffff || store_delete (ie_records (), (int)n) != 0)
    return JNI_FALSE;
  store_checkpoint (ie_records ());
  return JNI_TRUE;
}

static jboolean give (JNIEnv *env, long n, jobject number, jobject rec)
{
  GPSRecord r;

  if (n < 0 || !record_at (n, &r))
    return JNI_FALSE;
  gl_out_long (env, number, n);
  record_to_java (env, &r, rec);
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getFirstRecord (JNIEnv *env, jobject self, jint lap, jobject number, jobject rec)
{
  long first, last;

  (void)self;
  return lap_span (lap, &first, &last) && give (env, first, number, rec);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getLastRecord (JNIEnv *env, jobject self, jint lap, jobject number, jobject rec)
{
  long first, last;

  (void)self;
  return lap_span (lap, &first, &last) && give (env, last, number, rec);
}

/* The record after `number` when it belongs to the same lap. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getNextRecord (JNIEnv *env, jobject self, jint lap, jobject number, jobject rec)
{
  GPSRecord r;
  long n = (long)gl_out_get_long (env, number) + 1;

  (void)self;
  return record_at (n, &r) && r.lapIndex == lap && give (env, n, number, rec);
}

/* A lap's summary for the lap details: bounding box of its positions, lowest and highest height, distance,
   top speed (from the lap time `ticks` onwards nothing counts), first and last time, satellites, fix count. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getAdjustedRecordsAggregation (JNIEnv *env, jobject self, jint lap, jobject minPos, jobject maxPos,
                                                                                                jobject minHeight, jobject maxHeight, jobject distance, jobject maxSpeed,
                                                                                                jlong ticks, jobject startTicks, jobject endTicks, jobject minSats,
                                                                                                jobject maxSats, jobject averageSpeed, jobject numRecords)
{
  GPSCoordinate lo = { 0, 0 }, hi = { 0, 0 };
  long first, last, i, n = 0;
  int32_t hmin = 0, hmax = 0, vmax = 0;
  int16_t smin = 0, smax = 0;
  int64_t dist = 0, t0 = 0, t1 = 0;
  GPSRecord r;

  (void)self;
  if (lap_span (lap, &first, &last))
    for (i = first; i <= last; i++)
      if (record_at (i, &r) && r.lapIndex == lap && (ticks <= 0 || r.ticksFromStart100 <= ticks))
        {
          const GPSFix *f = &r.gpsFix;

          if (n == 0)
            lo = hi = f->pos, hmin = hmax = f->height10, smin = smax = f->satellites, t0 = r.ticksFromStart100;
          lo.latitude = fmin (lo.latitude, f->pos.latitude), lo.longitude = fmin (lo.longitude, f->pos.longitude);
          hi.latitude = fmax (hi.latitude, f->pos.latitude), hi.longitude = fmax (hi.longitude, f->pos.longitude);
          hmin = f->height10 < hmin ? f->height10 : hmin, hmax = f->height10 > hmax ? f->height10 : hmax;
          smin = f->satellites < smin ? f->satellites : smin, smax = f->satellites > smax ? f->satellites : smax;
          vmax = f->gpsSpeed10 > vmax ? f->gpsSpeed10 : vmax;
          dist = r.distanceFromStart10, t1 = r.ticksFromStart100;
          n++;
        }
  coord_to_java (env, &lo, minPos);
  coord_to_java (env, &hi, maxPos);
  gl_out_int (env, minHeight, hmin);
  gl_out_int (env, maxHeight, hmax);
  gl_out_long (env, distance, dist);
  gl_out_int (env, maxSpeed, vmax);
  gl_out_long (env, startTicks, t0);
  gl_out_long (env, endTicks, t1);
  gl_out_short (env, minSats, smin);
  gl_out_short (env, maxSats, smax);
  gl_out_int (env, averageSpeed, geo_speed10 (dist, t1 - t0));
  gl_out_long (env, numRecords, n);
}

/* The GPS source of a lap's fixes (4: interpolated; the records keep no device, 0 reads as the internal one)
   and its update rate in 1/10 Hz; false when the lap has fewer than two fixes. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getSensorTypeAndUpdateRate (JNIEnv *env, jobject self, jint lap, jobject type, jobject rate)
{
  long first, last, i;
  GPSRecord a, b;
  bool interpolated = false;

  (void)self;
  if (!lap_span (lap, &first, &last) || last <= first || !record_at (first, &a) || !record_at (last, &b) || b.ticksFromStart100 <= a.ticksFromStart100)
    return JNI_FALSE;
  for (i = first; i <= last && !interpolated; i++)
    interpolated = record_at (i, &b) && b.gpsFix.interpolated;
  record_at (last, &b);
  gl_out_int (env, type, interpolated ? 4 : 0);
  gl_out_int (env, rate, (jint)llround ((last - first) * 1000.0 / (b.ticksFromStart100 - a.ticksFromStart100)));
  return JNI_TRUE;
}

/* 1 when the lap's fixes hold acceleration, else 0. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getAccelerationType (JNIEnv *env, jobject self, jint lap)
{
  long first, last, i;
  GPSRecord r;

  (void)env, (void)self;
  if (lap_span (lap, &first, &last))
    for (i = first; i <= last; i++)
      if (record_at (i, &r) && (r.accelerationFix.lateralAcceleration100 != 0 || r.accelerationFix.linealAcceleration100 != 0))
        return 1;
  return 0;
}

/* Calculates the acceleration of the fixes of laps from..to that no sensor measured (source 0: calculated):
   lateral from speed and turn rate, lineal from the change of speed, in 1/100 g, and the g position (the fix
   moved sideways by the lateral value in metres). */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Fixes_recalculateLateralAcceleration (JNIEnv *env, jobject self, jint from, jint to)
{
  StoreTable *t = ie_records ();
  GPSRecord prev, r;
  bool hasPrev = false;
  int i;

  (void)env, (void)self;
  memset (&prev, 0, sizeof prev);
  for (i = 0; i < store_count (t); i++)
    {
      if (store_get (t, i, &r, sizeof r) < 0 || r.lapIndex < from || r.lapIndex > to)
        {
          hasPrev = false;
          continue;
        }
      if (r.accelerationFix.source != 1)
        {
          double dt = hasPrev && prev.lapIndex == r.lapIndex ? (r.ticksFromStart100 - prev.ticksFromStart100) / 100.0 : 0;
          double lateral = 0, lineal = 0;

          if (dt > 0)
            {
              double v = r.gpsFix.gpsSpeed10 / 36.0, v0 = prev.gpsFix.gpsSpeed10 / 36.0;
              double turn = remainder ((r.gpsFix.direction10 - prev.gpsFix.direction10) / 10.0, 360.0) * M_PI / 180.0;

              lateral = v * turn / dt / 9.81 * 100.0;
              lineal = (v - v0) / dt / 9.81 * 100.0;
            }
          r.accelerationFix.source = 0;
          r.accelerationFix.lateralAcceleration100 = (int16_t)fmax (-32000, fmin (32000, lateral));
          r.accelerationFix.linealAcceleration100 = (int16_t)fmax (-32000, fmin (32000, lineal));
          geo_offset (&r.gpsFix.pos, r.accelerationFix.lateralAcceleration100 * 10.0, r.gpsFix.direction10 - 900.0, &r.accelerationFix.gPos);
          store_update (t, i, &r, sizeof r);
        }
      prev = r, hasPrev = true;
    }
  store_checkpoint (t);
}

/* The colour band of an acceleration (1/100 g): 0 below 0.5 g, 1 below 1 g, 2 from 1 g. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Fixes_accelerationColor (JNIEnv *env, jclass cls, jshort a100)
{
  int a = abs (a100);

  (void)env, (void)cls;
  return a < 50 ? 0 : a < 100 ? 1 : 2;
}

/* The first fix of a lap at or after `value` from its start (time in 1/100 s, or distance in 1/10 m), else its last. */
static jboolean record_near (JNIEnv *env, jint lap, jlong value, jobject rec, bool distance)
{
  long first, last, i;
  GPSRecord r;

  if (!lap_span (lap, &first, &last))
    return JNI_FALSE;
  for (i = first; i <= last; i++)
    if (record_at (i, &r) && (distance ? r.distanceFromStart10 : r.ticksFromStart100) >= value)
      break;
  if (i > last)
    record_at (last, &r);
  record_to_java (env, &r, rec);
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getRecordNearTicksFromStart (JNIEnv *env, jobject self, jint lap, jlong ticks, jobject rec)
{
  (void)self;
  return record_near (env, lap, ticks, rec, false);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getRecordNearDistanceFromStart (JNIEnv *env, jobject self, jint lap, jlong distance10, jobject rec)
{
  (void)self;
  return record_near (env, lap, distance10, rec, true);
}
