/* Fix-list tools of GPSLibrary: Kalman smoothing of a lap's positions,
   snapping them to the track's reference lap, and horizontal accuracy from the dilution of precision. */
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include "gpslib.h"
#include "importexport.h"
#include "laptimes.h"

#define UERE10 30                 /* the user equivalent range error the accuracy comes from: 3 m */
#define DEFAULT_ACCURACY_M 5.0    /* a fix without an accuracy */
#define SNAP_CORRIDOR_M 30.0      /* a fix farther from the reference path stays where it is */

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Laps_adjustDistanceAndTicksFromStart (JNIEnv *env, jobject self, jint lapIndex);

/* The record numbers (indices in GPSRecords) of a lap's fixes and the fixes (malloc'd, *n; NULL when none). */
static GPSRecord *lap_fixes (int lap, int **numbers, int *n)
{
  StoreTable *t = ie_records ();
  int i, count = store_count (t), cap = 0;
  GPSRecord *out = NULL, r;

  *n = 0, *numbers = NULL;
  for (i = 0; i < count; i++)
    if (store_get (t, i, &r, sizeof r) >= 0 && r.lapIndex == lap)
      {
        if (*n == cap)
          {
            cap = cap ? 2 * cap : 64;
            GPSRecord *bigger = realloc (out, (size_t)cap * sizeof *out);
            int *more = realloc (*numbers, (size_t)cap * sizeof *more);

            if (more != NULL)
              *numbers = more;
            if (bigger == NULL || more == NULL)
              {
                free (bigger != NULL ? bigger : out);
                free (*numbers);
                *numbers = NULL, *n = 0;
                return NULL;
              }
            out = bigger;
          }
        (*numbers)[*n] = i;
        out[(*n)++] = r;
      }
  return out;
}

/* Local plane around an origin: x east, y north, in metres. */
typedef struct {
  GPSCoordinate origin;
  double mPerLat, mPerLon;
} Plane;

static void plane_init (Plane *p, const GPSCoordinate *origin)
{
  p->origin = *origin;
  p->mPerLat = GEO_EARTH_RADIUS_M * M_PI / 180.0;
  p->mPerLon = p->mPerLat * cos (origin->latitude * M_PI / 180.0);
}

static void to_plane (const Plane *p, const GPSCoordinate *c, double *x, double *y)
{
  *x = (c->longitude - p->origin.longitude) * p->mPerLon;
  *y = (c->latitude - p->origin.latitude) * p->mPerLat;
}

static void from_plane (const Plane *p, double x, double y, GPSCoordinate *c)
{
  c->longitude = p->origin.longitude + (p->mPerLon != 0 ? x / p->mPerLon : 0);
  c->latitude = p->origin.latitude + y / p->mPerLat;
}

static double fix_seconds (const GPSRecord *r)
{
  return (double)r->gpsFix.recSeconds + r->gpsFix.recHundredsSeconds / 100.0;
}

/* A constant-velocity Kalman filter over the fixes' positions (each axis on its own: position and speed), with the
   fixes' accuracy as the measurement noise, followed by a Rauch-Tung-Striebel pass back over them. smoothness 0..100:
   the higher, the less the speed may change between fixes (process noise from 1000 m/s^2 down to 0.01 m/s^2).
   out[i]: the smoothed position of fix i. */
static void kalman_smooth (const GPSRecord *r, int n, int smoothness, GPSCoordinate *out)
{
  double q = 1000.0 * pow (10.0, -5.0 * (smoothness < 0 ? 0 : smoothness > 100 ? 100 : smoothness) / 100.0);
  double (*xf)[2] = malloc ((size_t)n * sizeof *xf), (*pf)[3] = malloc ((size_t)n * sizeof *pf);
  double (*xp)[2] = malloc ((size_t)n * sizeof *xp), (*pp)[3] = malloc ((size_t)n * sizeof *pp);
  double *dt = malloc ((size_t)n * sizeof *dt), *xs = malloc ((size_t)n * sizeof *xs), *ys = malloc ((size_t)n * sizeof *ys);
  Plane plane;
  int axis, i;

  if (xf == NULL || pf == NULL || xp == NULL || pp == NULL || dt == NULL || xs == NULL || ys == NULL)
    goto done;
  plane_init (&plane, &r[0].gpsFix.pos);
  for (i = 0; i < n; i++)
    {
      to_plane (&plane, &r[i].gpsFix.pos, &xs[i], &ys[i]);
      dt[i] = i > 0 ? fix_seconds (&r[i]) - fix_seconds (&r[i - 1]) : 0;
      if (dt[i] <= 0 || dt[i] > 3600)
        dt[i] = i > 0 ? 1.0 : 0;
    }
  for (axis = 0; axis < 2; axis++)
    {
      double *z = axis == 0 ? xs : ys;

      for (i = 0; i < n; i++)
        {
          double acc = r[i].gpsFix.accuracy10 > 0 ? r[i].gpsFix.accuracy10 / 10.0 : DEFAULT_ACCURACY_M;
          double R = acc * acc, s, k0, k1, y;

          if (i == 0)
            {
              /* state (position, speed) with covariance (p00, p01, p11) */
              xp[0][0] = z[0], xp[0][1] = 0;
              pp[0][0] = R, pp[0][1] = 0, pp[0][2] = 100.0;
            }
          else
            {
              double t = dt[i], t2 = t * t, *P = pf[i - 1];

              xp[i][0] = xf[i - 1][0] + t * xf[i - 1][1];
              xp[i][1] = xf[i - 1][1];
              pp[i][0] = P[0] + 2 * t * P[1] + t2 * P[2] + q * t2 * t2 / 4;
              pp[i][1] = P[1] + t * P[2] + q * t2 * t / 2;
              pp[i][2] = P[2] + q * t2;
            }
          s = pp[i][0] + R;
          k0 = pp[i][0] / s, k1 = pp[i][1] / s;
          y = z[i] - xp[i][0];
          xf[i][0] = xp[i][0] + k0 * y;
          xf[i][1] = xp[i][1] + k1 * y;
          pf[i][0] = (1 - k0) * pp[i][0];
          pf[i][1] = (1 - k0) * pp[i][1];
          pf[i][2] = pp[i][2] - k1 * pp[i][1];
        }
      /* back pass: x_i += C (x_{i+1} - xp_{i+1}), C = P_i F' inv (Pp_{i+1}) */
      z[n - 1] = xf[n - 1][0];
      for (i = n - 2; i >= 0; i--)
        {
          double t = dt[i + 1], *P = pf[i], *Q = pp[i + 1];
          double a = P[0] + t * P[1], b = P[1], c = P[1] + t * P[2], d = P[2]; /* P F' = (a b; c d) */
          double det = Q[0] * Q[2] - Q[1] * Q[1], e0, e1;

          if (fabs (det) < 1e-12)
            {
              z[i] = xf[i][0];
              continue;
            }
          e0 = xf[i + 1][0] - xp[i + 1][0], e1 = xf[i + 1][1] - xp[i + 1][1];
          /* C = (a b; c d) inv(Q); the smoothed position and speed stand in xf for the next step back */
          {
            double i00 = Q[2] / det, i01 = -Q[1] / det, i11 = Q[0] / det;
            double c00 = a * i00 + b * i01, c01 = a * i01 + b * i11, c10 = c * i00 + d * i01, c11 = c * i01 + d * i11;

            xf[i][0] += c00 * e0 + c01 * e1;
            xf[i][1] += c10 * e0 + c11 * e1;
          }
          z[i] = xf[i][0];
        }
    }
  for (i = 0; i < n; i++)
    from_plane (&plane, xs[i], ys[i], &out[i]);
done:
  free (xf), free (pf), free (xp), free (pp), free (dt), free (xs), free (ys);
}

/* The lap's positions as the Kalman filter smooths them (the preview); null when the lap has no fixes. */
JNIEXPORT jobjectArray JNICALL Java_com_obrivik_gpslibrary_model_Fixes_allocKalmanForLap (JNIEnv *env, jobject self, jint lap, jint smoothness)
{
  jclass cls = gl_class (env, FIXTYPES_PKG "GPSCoordinateType");
  int i, n, *numbers;
  GPSRecord *r = lap_fixes (lap, &numbers, &n);
  GPSCoordinate *smooth = n > 0 ? malloc ((size_t)n * sizeof *smooth) : NULL;
  jobjectArray result = NULL;

  (void)self;
  if (smooth != NULL && cls != NULL)
    {
      for (i = 0; i < n; i++)
        smooth[i] = r[i].gpsFix.pos;
      kalman_smooth (r, n, smoothness, smooth);
      result = (*env)->NewObjectArray (env, n, cls, NULL);
      for (i = 0; result != NULL && i < n; i++)
        {
          jobject c = coord_new (env, &smooth[i]);

          (*env)->SetObjectArrayElement (env, result, i, c);
          (*env)->DeleteLocalRef (env, c);
        }
    }
  free (smooth), free (r), free (numbers);
  return result;
}

/* Writes the smoothed positions into the lap's fixes; their distances follow. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Fixes_applyKalmanForLap (JNIEnv *env, jobject self, jint lap, jint smoothness)
{
  int i, n, *numbers;
  GPSRecord *r = lap_fixes (lap, &numbers, &n);
  GPSCoordinate *smooth = n > 0 ? malloc ((size_t)n * sizeof *smooth) : NULL;

  (void)self;
  if (smooth != NULL)
    {
      for (i = 0; i < n; i++)
        smooth[i] = r[i].gpsFix.pos;
      kalman_smooth (r, n, smoothness, smooth);
      for (i = 0; i < n; i++)
        {
          r[i].gpsFix.pos = smooth[i];
          store_update (ie_records (), numbers[i], &r[i], sizeof r[i]);
        }
      store_checkpoint (ie_records ());
      Java_com_obrivik_gpslibrary_model_Laps_adjustDistanceAndTicksFromStart (env, NULL, lap);
    }
  free (smooth), free (r), free (numbers);
}

/* Moves each fix of a lap onto the path of its track's reference lap (the fastest other lap of the track with fixes):
   to the nearest point of that path, when it lies within SNAP_CORRIDOR_M. Distances follow. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Fixes_snapToTrack (JNIEnv *env, jobject self, jint lap)
{
  int i, j, n, m = 0, count, ref = LAPS_NO_LAP, *numbers, *refNumbers = NULL, moved = 0;
  LapRecord *all = lt_all (&count);
  GPSRecord *r = lap_fixes (lap, &numbers, &n), *path = NULL;
  Plane plane;

  (void)self;
  for (i = 0; all != NULL && lap >= 0 && lap < count && i < count; i++)
    if (i != lap && all[i].trackIndex == all[lap].trackIndex && all[i].trackIndex != LAPS_NO_TRACK && all[i].trackIndex != 0
        && all[i].hasData && all[i].lapTime100 > 0 && (ref == LAPS_NO_LAP || all[i].lapTime100 < all[ref].lapTime100))
      ref = i;
  if (ref != LAPS_NO_LAP && n > 0)
    path = lap_fixes (ref, &refNumbers, &m);
  if (m >= 2)
    {
      plane_init (&plane, &path[0].gpsFix.pos);
      for (i = 0; i < n; i++)
        {
          double x, y, best = SNAP_CORRIDOR_M, bx = 0, by = 0;

          to_plane (&plane, &r[i].gpsFix.pos, &x, &y);
          for (j = 0; j + 1 < m; j++)
            {
              double ax, ay, cx, cy, dx, dy, len2, t, px, py, d;

              to_plane (&plane, &path[j].gpsFix.pos, &ax, &ay);
              to_plane (&plane, &path[j + 1].gpsFix.pos, &cx, &cy);
              dx = cx - ax, dy = cy - ay, len2 = dx * dx + dy * dy;
              t = len2 > 0 ? ((x - ax) * dx + (y - ay) * dy) / len2 : 0;
              t = t < 0 ? 0 : t > 1 ? 1 : t;
              px = ax + t * dx, py = ay + t * dy;
              d = hypot (x - px, y - py);
              if (d <= best)
                best = d, bx = px, by = py;
            }
          if (best < SNAP_CORRIDOR_M)
            {
              from_plane (&plane, bx, by, &r[i].gpsFix.pos);
              store_update (ie_records (), numbers[i], &r[i], sizeof r[i]);
              moved++;
            }
        }
      store_checkpoint (ie_records ());
      Java_com_obrivik_gpslibrary_model_Laps_adjustDistanceAndTicksFromStart (env, NULL, lap);
    }
  gl_trace (41, 1, "Fixes::snapToTrack (%d): reference lap %d, %d of %d fixes moved", lap, ref, moved, n);
  free (all), free (r), free (numbers), free (path), free (refNumbers);
}

/* The horizontal accuracy (1/10 m) of a fix: the range error times the horizontal dilution of precision (the callers
   hand the range error 30 = 3 m and the HDOP in 1/100), halved for a differential fix. */
static int64_t accuracy10 (int64_t a, int64_t b, bool differential)
{
  int64_t accuracy = a * b / 100;

  return differential ? accuracy / 2 : accuracy;
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Fixes_calcHorizontalAccuracy10FromHDOP100 (JNIEnv *env, jclass cls, jlong a, jint b,
                                                                                                      jboolean differential)
{
  (void)env, (void)cls;
  return accuracy10 (a, b, differential);
}

/* Makes each fix's accuracy and HDOP agree: the accuracy from the HDOP where the fix has one, else the HDOP from the
   accuracy. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Fixes_adjustAccuracyAndHDOPForLap (JNIEnv *env, jobject self, jint lap)
{
  int i, n, *numbers;
  GPSRecord *r = lap_fixes (lap, &numbers, &n);

  (void)env, (void)self;
  for (i = 0; i < n; i++)
    {
      GPSFix *f = &r[i].gpsFix;

      if (f->HDOP100 > 0)
        f->accuracy10 = accuracy10 (UERE10, f->HDOP100, f->differential == 2);
      else if (f->accuracy10 > 0)
        f->HDOP100 = (int32_t)(f->accuracy10 * (f->differential == 2 ? 200 : 100) / UERE10);
      else
        continue;
      store_update (ie_records (), numbers[i], &r[i], sizeof r[i]);
    }
  store_checkpoint (ie_records ());
  free (r), free (numbers);
}
