/* Geo maths of GPSLibrary: FixTypes and GPSCoordinateType natives. */
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "gpslib.h"
#include "fixtypes.h"
#include "prefs.h"

#define RAD(d) ((d) * M_PI / 180.0)
#define DEG(r) ((r) * 180.0 / M_PI)

/* Great-circle (haversine) distance in 1/10 m. */
double geo_distance10 (const GPSCoordinate *a, const GPSCoordinate *b)
{
  double dlat = RAD (b->latitude - a->latitude);
  double dlon = RAD (b->longitude - a->longitude);
  double h = sin (dlat / 2) * sin (dlat / 2)
    + cos (RAD (a->latitude)) * cos (RAD (b->latitude)) * sin (dlon / 2) * sin (dlon / 2);

  return 2.0 * GEO_EARTH_RADIUS_M * atan2 (sqrt (h), sqrt (1.0 - h)) * 10.0;
}

/* Initial course from a to b in 1/10 degree, 0 = north, clockwise, 0 <= course < 3600. */
double geo_course10 (const GPSCoordinate *a, const GPSCoordinate *b)
{
  double lat1 = RAD (a->latitude), lat2 = RAD (b->latitude), dlon = RAD (b->longitude - a->longitude);
  double course = DEG (atan2 (sin (dlon) * cos (lat2), cos (lat1) * sin (lat2) - sin (lat1) * cos (lat2) * cos (dlon)));

  course = fmod (course + 360.0, 360.0) * 10.0;
  return course >= 3600.0 ? 0.0 : course;
}

/* The point distance10 (1/10 m) away from `from` on course10 (1/10 degree). `to` may be `from`. */
void geo_offset (const GPSCoordinate *from, double distance10, double course10, GPSCoordinate *to)
{
  double d = distance10 / 10.0 / GEO_EARTH_RADIUS_M, c = RAD (course10 / 10.0);
  double lat1 = RAD (from->latitude), lon1 = RAD (from->longitude);
  double lat2 = asin (sin (lat1) * cos (d) + cos (lat1) * sin (d) * cos (c));
  double lon2 = lon1 + atan2 (sin (c) * sin (d) * cos (lat1), cos (d) - sin (lat1) * sin (lat2));

  to->latitude = DEG (lat2);
  to->longitude = fmod (DEG (lon2) + 540.0, 360.0) - 180.0;
}

/* Degrees of longitude that span the distance of one degree of latitude at this latitude. */
double geo_longitude_correction (const GPSCoordinate *mean)
{
  double c = cos (RAD (mean->latitude));

  return c < 1e-6 ? 1e6 : 1.0 / c;
}

/* km/h * 10 from 1/10 m and 1/100 s: (d10 / 10 m) / (t / 100 s) * 3.6 * 10 = 360 * d10 / t. */
int32_t geo_speed10 (int64_t distance10, int64_t ticks100)
{
  if (ticks100 <= 0)
    return 0;
  return (int32_t)llround (distance10 * 360.0 / ticks100);
}

int16_t geo_overall_acceleration (int16_t lateral100, int16_t lineal100)
{
  double g = sqrt ((double)lateral100 * lateral100 + (double)lineal100 * lineal100);

  return (int16_t)(g > 32767 ? 32767 : lround (g));
}

static double lerp (double a, double b, double f)
{
  return a + (b - a) * f;
}

/* Linear interpolation between two records at ticksFromStart100 = ticks100; courses go the short way round. */
void geo_interpolate_record (const GPSRecord *left, const GPSRecord *right, GPSRecord *out, int64_t ticks100)
{
  int64_t span = right->ticksFromStart100 - left->ticksFromStart100;
  double f = span != 0 ? (double)(ticks100 - left->ticksFromStart100) / span : 0.0;
  int64_t t0 = left->gpsFix.recSeconds * 100 + left->gpsFix.recHundredsSeconds;
  int64_t t1 = right->gpsFix.recSeconds * 100 + right->gpsFix.recHundredsSeconds;
  int64_t t = llround (lerp (t0, t1, f));
  int32_t dc = right->gpsFix.direction10 - left->gpsFix.direction10;
  int i;

  *out = f < 0.5 ? *left : *right;
  out->ticksFromStart100 = ticks100;
  out->distanceFromStart10 = llround (lerp (left->distanceFromStart10, right->distanceFromStart10, f));
  out->gpsFix.recSeconds = t / 100;
  out->gpsFix.recHundredsSeconds = (int16_t)(t % 100);
  out->gpsFix.pos.latitude = lerp (left->gpsFix.pos.latitude, right->gpsFix.pos.latitude, f);
  out->gpsFix.pos.longitude = lerp (left->gpsFix.pos.longitude, right->gpsFix.pos.longitude, f);
  out->gpsFix.gpsSpeed10 = (int32_t)lround (lerp (left->gpsFix.gpsSpeed10, right->gpsFix.gpsSpeed10, f));
  out->gpsFix.height10 = (int32_t)lround (lerp (left->gpsFix.height10, right->gpsFix.height10, f));
  if (dc > 1800)
    dc -= 3600;
  else if (dc < -1800)
    dc += 3600;
  out->gpsFix.direction10 = ((int32_t)lround (left->gpsFix.direction10 + dc * f) + 3600) % 3600;
  out->gpsFix.interpolated = true;
  out->accelerationFix.lateralAcceleration100
    = (int16_t)lround (lerp (left->accelerationFix.lateralAcceleration100, right->accelerationFix.lateralAcceleration100, f));
  out->accelerationFix.linealAcceleration100
    = (int16_t)lround (lerp (left->accelerationFix.linealAcceleration100, right->accelerationFix.linealAcceleration100, f));
  out->obdFix.rpm1 = (int32_t)lround (lerp (left->obdFix.rpm1, right->obdFix.rpm1, f));
  out->obdFix.obdSpeed10 = (int32_t)lround (lerp (left->obdFix.obdSpeed10, right->obdFix.obdSpeed10, f));
  out->obdFix.throttlePos100 = (int16_t)lround (lerp (left->obdFix.throttlePos100, right->obdFix.throttlePos100, f));
  for (i = 0; i < 4; i++)
    out->tpmsFix.tires[i].pressure100
      = (int32_t)lround (lerp (left->tpmsFix.tires[i].pressure100, right->tpmsFix.tires[i].pressure100, f));
}

/* One coordinate as the user's display setting (Preferences.polarCoordinate) has it, with its hemisphere letter first:
   0 degrees and decimal minutes, 1 degrees, minutes and seconds, 2 decimal degrees. */
static void coord_part_str (double value, bool latitude, char *buf, size_t size)
{
  char hemi = latitude ? (value >= 0 ? 'N' : 'S') : (value >= 0 ? 'E' : 'W');
  double v = fabs (value);
  int deg = (int)floor (v);

  switch (prefs_get_int ("polarCoordinate", 0))
    {
    case 1:
      {
        int tenths = (int)floor ((v - deg) * 36000.0 + 1e-6);
        snprintf (buf, size, "%c %d\xc2\xb0 %02d' %02d.%d\"", hemi, deg, tenths / 600, tenths / 10 % 60, tenths % 10);
        break;
      }
    case 2:
      snprintf (buf, size, "%c %.5f\xc2\xb0", hemi, floor (v * 100000.0 + 1e-6) / 100000.0);
      break;
    default:
      {
        int thousandths = (int)floor ((v - deg) * 60000.0 + 1e-6);
        snprintf (buf, size, "%c %d\xc2\xb0 %02d.%03d'", hemi, deg, thousandths / 1000, thousandths % 1000);
        break;
      }
    }
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_GPSCoordinateType_convGPSCoordLatitudeToStr (JNIEnv *env, jobject self,
                                                                                                         jboolean perceived)
{
  GPSCoordinate c = { 0, 0 };
  char buf[48];

  (void)perceived;
  coord_from_java (env, self, &c);
  coord_part_str (c.latitude, true, buf, sizeof buf);
  return gl_jstr (env, buf);
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_GPSCoordinateType_convGPSCoordLongitudeToStr (JNIEnv *env, jobject self,
                                                                                                          jboolean perceived)
{
  GPSCoordinate c = { 0, 0 };
  char buf[48];

  (void)perceived;
  coord_from_java (env, self, &c);
  coord_part_str (c.longitude, false, buf, sizeof buf);
  return gl_jstr (env, buf);
}

static void coord_full_str (const GPSCoordinate *c, char *buf, size_t size)
{
  char lat[48], lon[48];

  coord_part_str (c->latitude, true, lat, sizeof lat);
  coord_part_str (c->longitude, false, lon, sizeof lon);
  snprintf (buf, size, "%s %s", lat, lon);
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_GPSCoordinateType_convFullGPSCoordToStr (JNIEnv *env, jobject self)
{
  GPSCoordinate c = { 0, 0 };
  char buf[100];

  coord_from_java (env, self, &c);
  coord_full_str (&c, buf, sizeof buf);
  return gl_jstr (env, buf);
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_FixTypes_GPSCoordinateToString (JNIEnv *env, jclass cls, jobject coord)
{
  GPSCoordinate c = { 0, 0 };

  (void)cls;
  coord_from_java (env, coord, &c);
  return gl_jstrf (env, "%.7f, %.7f", c.latitude, c.longitude);
}

static int fix_str (const GPSFix *f, char *buf, size_t size)
{
  return snprintf (buf, size,
                   "time %lld.%02d, pos %.7f, %.7f, speed %d.%d km/h, height %d.%d m, course %d.%d, positioning %d%s, "
                   "satellites %d, HDOP %d.%02d, accuracy %lld.%lld m",
                   (long long)f->recSeconds, f->recHundredsSeconds, f->pos.latitude, f->pos.longitude, f->gpsSpeed10 / 10,
                   abs (f->gpsSpeed10 % 10), f->height10 / 10, abs (f->height10 % 10), f->direction10 / 10, f->direction10 % 10,
                   f->positioning, f->interpolated ? " (interpolated)" : "", f->satellites, f->HDOP100 / 100, f->HDOP100 % 100,
                   (long long)(f->accuracy10 / 10), (long long)(f->accuracy10 % 10));
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_FixTypes_GPSFixToString (JNIEnv *env, jclass cls, jobject fix)
{
  GPSFix f;
  char buf[400];

  (void)cls;
  gpsfix_reset (&f);
  gpsfix_from_java (env, fix, &f);
  fix_str (&f, buf, sizeof buf);
  return gl_jstr (env, buf);
}

static void tpms_str (const TPMSFix *t, char *buf, size_t size)
{
  size_t n = 0;
  int i, k;

  buf[0] = 0;
  for (i = 0; i < 4 && n < size; i++)
    {
      const TPMSTire *tire = &t->tires[i];

      if (tire->position == 0)
        continue;
      n += snprintf (buf + n, size - n, "%stire %d: position %d, pressure %d.%02d bar, battery %d%%, temperatures",
                     n ? "; " : "", i, tire->position, tire->pressure100 / 100, tire->pressure100 % 100, tire->battery100);
      for (k = 0; k < tire->numTemperatures && k < 16 && n < size; k++)
        n += snprintf (buf + n, size - n, " %d.%d", tire->temperatures10[k] / 10, abs (tire->temperatures10[k] % 10));
    }
  if (n == 0)
    snprintf (buf, size, "no tires");
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_FixTypes_TPMSFixToString (JNIEnv *env, jclass cls, jobject fix)
{
  TPMSFix t;
  char buf[800];

  (void)cls;
  memset (&t, 0, sizeof t);
  tpmsfix_from_java (env, fix, &t);
  tpms_str (&t, buf, sizeof buf);
  return gl_jstr (env, buf);
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_FixTypes_GPSRecordToString (JNIEnv *env, jclass cls, jobject record,
                                                                                         jboolean asLine)
{
  GPSRecord r;
  char fix[400], tpms[800], buf[1600];
  const char *sep = asLine ? ", " : "\n";

  (void)cls;
  record_reset (&r);
  record_from_java (env, record, &r);
  fix_str (&r.gpsFix, fix, sizeof fix);
  tpms_str (&r.tpmsFix, tpms, sizeof tpms);
  snprintf (buf, sizeof buf,
            "lap %d%sdistance %lld.%lld m%sticks %lld%sGPS: %s%sacceleration: lateral %d.%02d g, lineal %d.%02d g%s"
            "OBD: rpm %d, speed %d.%d km/h, throttle %d%%%sTPMS: %s",
            r.lapIndex, sep, (long long)(r.distanceFromStart10 / 10), (long long)(r.distanceFromStart10 % 10), sep,
            (long long)r.ticksFromStart100, sep, fix, sep, r.accelerationFix.lateralAcceleration100 / 100,
            abs (r.accelerationFix.lateralAcceleration100 % 100), r.accelerationFix.linealAcceleration100 / 100,
            abs (r.accelerationFix.linealAcceleration100 % 100), sep, r.obdFix.rpm1, r.obdFix.obdSpeed10 / 10,
            abs (r.obdFix.obdSpeed10 % 10), r.obdFix.throttlePos100 / 100, sep, tpms);
  return gl_jstr (env, buf);
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_FixTypes_calcSpeedForDistanceAndTime (JNIEnv *env, jclass cls, jlong distance10,
                                                                                               jlong ticks100)
{
  (void)env, (void)cls;
  return geo_speed10 (distance10, ticks100);
}

/* 1/100 s to cover distance10 (1/10 m) at speed10 (km/h * 10). */
JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_FixTypes_calcTimeForDistanceAndSpeed (JNIEnv *env, jclass cls, jlong distance10,
                                                                                                jint speed10)
{
  (void)env, (void)cls;
  if (speed10 <= 0)
    return 0;
  return llround (distance10 * 360.0 / speed10);
}

JNIEXPORT jdouble JNICALL Java_com_obrivik_gpslibrary_model_FixTypes_calcDistance10 (JNIEnv *env, jclass cls, jobject p1, jobject p2)
{
  GPSCoordinate a = { 0, 0 }, b = { 0, 0 };

  (void)cls;
  coord_from_java (env, p1, &a);
  coord_from_java (env, p2, &b);
  return geo_distance10 (&a, &b);
}

JNIEXPORT jdouble JNICALL Java_com_obrivik_gpslibrary_model_FixTypes_calcCourse10 (JNIEnv *env, jclass cls, jobject p1, jobject p2)
{
  GPSCoordinate a = { 0, 0 }, b = { 0, 0 };

  (void)cls;
  coord_from_java (env, p1, &a);
  coord_from_java (env, p2, &b);
  return geo_course10 (&a, &b);
}

/* The point distance10 (1/10 m) away on course10 (1/10 degree). */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_FixTypes_calcGPSCoord (JNIEnv *env, jclass cls, jobject position, jdouble distance10,
                                                                                jdouble course10, jobject result)
{
  GPSCoordinate a = { 0, 0 }, b;

  (void)cls;
  coord_from_java (env, position, &a);
  geo_offset (&a, distance10, course10, &b);
  coord_to_java (env, &b, result);
}

/* The g position: the point `meters` away to the left of course10 (a course of 135 moves north-east), so a
   lateral acceleration in 1/100 g draws 1 m per 1/100 g beside the track. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_FixTypes_calcGPos (JNIEnv *env, jclass cls, jobject position, jshort course10,
                                                                            jshort meters, jobject result)
{
  GPSCoordinate a = { 0, 0 }, b;

  (void)cls;
  coord_from_java (env, position, &a);
  geo_offset (&a, meters * 10.0, course10 - 900.0, &b);
  coord_to_java (env, &b, result);
}

JNIEXPORT jdouble JNICALL Java_com_obrivik_gpslibrary_model_FixTypes_calcLongitudeCorrection (JNIEnv *env, jclass cls, jobject mean)
{
  GPSCoordinate a = { 0, 0 };

  (void)cls;
  coord_from_java (env, mean, &a);
  return geo_longitude_correction (&a);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_FixTypes_interpolateRecord (JNIEnv *env, jclass cls, jobject left, jobject right,
                                                                                     jobject out, jlong ticks100)
{
  GPSRecord l, r, o;

  (void)cls;
  record_reset (&l);
  record_reset (&r);
  record_from_java (env, left, &l);
  record_from_java (env, right, &r);
  geo_interpolate_record (&l, &r, &o, l.ticksFromStart100 + ticks100); /* the caller's ticks count from the left record */
  record_to_java (env, &o, out);
}

JNIEXPORT jshort JNICALL Java_com_obrivik_gpslibrary_model_FixTypes_overallAccelerationFromFix (JNIEnv *env, jclass cls, jobject fix)
{
  AccelerationFix a;

  (void)cls;
  memset (&a, 0, sizeof a);
  accfix_from_java (env, fix, &a);
  return geo_overall_acceleration (a.lateralAcceleration100, a.linealAcceleration100);
}

JNIEXPORT jshort JNICALL Java_com_obrivik_gpslibrary_model_FixTypes_overallAcceleration (JNIEnv *env, jclass cls, jshort lateral100,
                                                                                         jshort lineal100)
{
  (void)env, (void)cls;
  return geo_overall_acceleration (lateral100, lineal100);
}

/* The sensor types of Sensor.initTypes: 1 GPS, 2 acceleration, 3 OBD, 4 video, 5 environment, 6 TPMS. */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_FixTypes_sensorTypeName (JNIEnv *env, jclass cls, jint sensorType)
{
  static const char *names[] = { "None", "GPS", "Acceleration", "OBD", "Video", "Environment", "TPMS" };

  (void)cls;
  if (sensorType >= 0 && sensorType < (jint)(sizeof names / sizeof *names))
    return gl_jstr (env, names[sensorType]);
  return gl_jstrf (env, "Unknown (%d)", sensorType);
}
