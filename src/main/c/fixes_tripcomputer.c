/* Trip computer of GPSLibrary: what the live GPS fixes add up to
   (the two trip computers, the last speed extremes, the top speed of the last seconds, the speed's source),
   the calories of a height history, and the Fixes natives that read them. */
#include <math.h>
#include <string.h>
#include "gpslib.h"
#include "fixes.h"

#define MOVING_SPEED10 15     /* below 1.5 km/h a vehicle stands (as the screens treat low speeds) */
#define EXTREME_HYSTERESIS10 50 /* a speed extreme counts once the speed left it by 5 km/h */
#define SPEED_HISTORY 1024    /* the newest fixes' speeds, for the top speed of the last seconds */
#define NO_VALUE 65535
#define MAX_HEIGHTS 512

/* One trip computer: the time moving and standing, and the distance moved, since its start. */
typedef struct {
  int64_t startSeconds; /* palm local seconds of its start, 0 before it started */
  int64_t lastTime100;  /* the time of the last fix it took (1/100 s) */
  GPSCoordinate lastPos;
  bool hasLast, moving;
  int64_t moving100, standing100, distance10;
} TripComputer;

/* [0] since its reset (the trip), [1] the continuous one that navigation's arrival estimate uses. */
static TripComputer trips[2];

/* The speed extremes: where the speed runs (+1 up to a maximum, -1 down to a minimum, 0 not known yet),
   the extreme it runs to, and the last ones it left. */
static struct {
  int direction;
  int32_t candidate, lastMax, lastMin;
  int64_t candidateTime, lastMaxTime, lastMinTime; /* 1/100 s */
  bool any, hasMax, hasMin;
} E;

static struct {
  int64_t time100[SPEED_HISTORY];
  int32_t speed10[SPEED_HISTORY];
  int next, count;
} H;

/* The height history of a lap's calories (Fixes.addHeightForDistanceAndTicks feeds it). */
static struct {
  int32_t height10[MAX_HEIGHTS];
  int64_t distance10[MAX_HEIGHTS];
  int count;
} C;

static int64_t time100_of (const GPSFix *fix)
{
  return fix->recSeconds * 100 + fix->recHundredsSeconds;
}

static void trip_take (TripComputer *tc, const GPSFix *fix)
{
  int64_t t = time100_of (fix), dt = t - tc->lastTime100;

  if (tc->startSeconds == 0)
    tc->startSeconds = gl_palm_utc_to_local (fix->recSeconds);
  if (tc->hasLast && dt == 0)
    return;
  if (tc->hasLast && dt > 0) /* (a fix from before the last one only starts the way anew) */
    {
      tc->moving = fix->gpsSpeed10 >= MOVING_SPEED10;
      if (tc->moving)
        {
          tc->moving100 += dt;
          tc->distance10 += llround (geo_distance10 (&tc->lastPos, &fix->pos));
        }
      else
        tc->standing100 += dt;
    }
  tc->lastTime100 = t;
  tc->lastPos = fix->pos;
  tc->hasLast = true;
}

static void extremes_take (int32_t s, int64_t t)
{
  if (!E.any || (E.direction >= 0 && s > E.candidate) || (E.direction <= 0 && s < E.candidate))
    {
      if (!E.any || E.direction != 0)
        E.candidate = s, E.candidateTime = t;
      E.any = true;
    }
  if (E.direction >= 0 && s <= E.candidate - EXTREME_HYSTERESIS10)
    {
      /* the speed fell from its peak: that was the last maximum (not so the speed at the start) */
      if (E.direction > 0)
        E.lastMax = E.candidate, E.lastMaxTime = E.candidateTime, E.hasMax = true;
      E.direction = -1, E.candidate = s, E.candidateTime = t;
    }
  else if (E.direction <= 0 && s >= E.candidate + EXTREME_HYSTERESIS10)
    {
      if (E.direction < 0)
        E.lastMin = E.candidate, E.lastMinTime = E.candidateTime, E.hasMin = true;
      E.direction = 1, E.candidate = s, E.candidateTime = t;
    }
}

void fixes_trip_take (const GPSFix *fix)
{
  int64_t t = time100_of (fix);

  if (!gpsfix_has_fix (fix))
    return;
  trip_take (&trips[0], fix);
  trip_take (&trips[1], fix);
  extremes_take (fix->gpsSpeed10, t);
  H.time100[H.next] = t;
  H.speed10[H.next] = fix->gpsSpeed10;
  H.next = (H.next + 1) % SPEED_HISTORY;
  if (H.count < SPEED_HISTORY)
    H.count++;
}

void fixes_trip_reset (void)
{
  memset (trips, 0, sizeof trips);
  memset (&E, 0, sizeof E);
  memset (&H, 0, sizeof H);
  C.count = 0;
}

int32_t fixes_trip_moving_average10 (bool continuous)
{
  const TripComputer *tc = &trips[continuous ? 1 : 0];

  return geo_speed10 (tc->distance10, tc->moving100);
}

static const TripComputer *trip (jboolean forNavigation)
{
  return &trips[forNavigation ? 1 : 0];
}

/* The time (1/100 s) of the newest fix taken, 0 before one. */
static int64_t newest100 (void)
{
  return H.count > 0 ? H.time100[(H.next - 1 + SPEED_HISTORY) % SPEED_HISTORY] : 0;
}

/* An extreme's speed, and (out) how many seconds ago it was; 65535 for both when there is none. */
static jint extreme (JNIEnv *env, jobject age, bool has, int32_t speed, int64_t time100)
{
  int64_t seconds = (newest100 () - time100) / 100;

  gl_out_int (env, age, has ? (jint)(seconds < NO_VALUE ? seconds : NO_VALUE - 1) : NO_VALUE);
  return has ? speed : NO_VALUE;
}

/* ---- natives ---- */

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getTCStartSeconds (JNIEnv *env, jobject self, jboolean forNavigation)
{
  (void)env, (void)self;
  return trip (forNavigation)->startSeconds;
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getTCTime (JNIEnv *env, jobject self, jboolean forNavigation)
{
  (void)env, (void)self;
  return trip (forNavigation)->moving100 + trip (forNavigation)->standing100;
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getTCTimeMoving (JNIEnv *env, jobject self, jboolean forNavigation)
{
  (void)env, (void)self;
  return trip (forNavigation)->moving100;
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getTCTimeNotMoving (JNIEnv *env, jobject self, jboolean forNavigation)
{
  (void)env, (void)self;
  return trip (forNavigation)->standing100;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getTCCurrentlyMoving (JNIEnv *env, jobject self, jboolean forNavigation)
{
  (void)env, (void)self;
  return trip (forNavigation)->moving;
}

/* Distance moved (1/10 m). */
JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getTCDistance (JNIEnv *env, jobject self, jboolean forNavigation)
{
  (void)env, (void)self;
  return trip (forNavigation)->distance10;
}

/* Average speeds (km/h * 10) over all the time and over the time moving. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getTCAverageSpeed (JNIEnv *env, jobject self, jboolean forNavigation)
{
  const TripComputer *tc = trip (forNavigation);

  (void)env, (void)self;
  return geo_speed10 (tc->distance10, tc->moving100 + tc->standing100);
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getTCAverageSpeedMoving (JNIEnv *env, jobject self, jboolean forNavigation)
{
  (void)env, (void)self;
  return fixes_trip_moving_average10 (forNavigation);
}

/* Starts the trip computer anew now; the next fix is its first. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Fixes_resetTC (JNIEnv *env, jobject self, jboolean forNavigation)
{
  TripComputer *tc = &trips[forNavigation ? 1 : 0];

  (void)env, (void)self;
  memset (tc, 0, sizeof *tc);
  tc->startSeconds = gl_palm_seconds_now ();
}

/* The last speed maximum the speed fell from (the straight's), and the last minimum it rose from (the curve's). */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getLastMaxSpeed (JNIEnv *env, jobject self, jobject age)
{
  (void)self;
  return extreme (env, age, E.hasMax, E.lastMax, E.lastMaxTime);
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getLastMinSpeed (JNIEnv *env, jobject self, jobject age)
{
  (void)self;
  return extreme (env, age, E.hasMin, E.lastMin, E.lastMinTime);
}

/* The top speed of the fixes of the last seconds before the newest one; 65535 without a fix. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getMaxSpeedInLastSeconds (JNIEnv *env, jobject self, jint lastSeconds)
{
  int64_t to = newest100 (), from = to - (int64_t)lastSeconds * 100;
  int32_t best = -1;
  int i;

  (void)env, (void)self;
  for (i = 0; i < H.count; i++)
    if (H.time100[i] >= from && H.time100[i] <= to && H.speed10[i] > best)
      best = H.speed10[i];
  return best >= 0 ? best : NO_VALUE;
}

/* Where the speed (Fixes.getSpeed) comes from: 2 GPS, 1 OBD, 0 none. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getSpeedType (JNIEnv *env, jobject self)
{
  struct Fixes *fixes = fixes_instance ();

  (void)env, (void)self;
  if (fixes->hasGPS && gpsfix_has_fix (&fixes->fused.gpsFix))
    return 2;
  return fixes->hasOBD && obdfix_has_fix (&fixes->fused.obdFix) ? 1 : 0;
}

/* The live record: the newest fix of each sensor kind, into recentRecord (a new one when null). */
JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getMostRecentFixes (JNIEnv *env, jobject self, jobject recentRecord)
{
  (void)self;
  if (recentRecord == NULL)
    return record_new (env, &fixes_instance ()->fused);
  record_to_java (env, &fixes_instance ()->fused, recentRecord);
  return recentRecord;
}

static jobject sensors_manager (JNIEnv *env, jclass *cls)
{
  jmethodID get;
  jobject m;

  *cls = gl_class (env, GL_PKG "sensors/SensorsManager");
  get = *cls != NULL ? (*env)->GetStaticMethodID (env, *cls, "getInstance", "()L" GL_PKG "sensors/SensorsManager;") : NULL;
  m = get != NULL ? (*env)->CallStaticObjectMethod (env, *cls, get) : NULL;
  return gl_check_exception (env) ? NULL : m;
}

/* The sensors' communication runs: the library's SensorsManager registered its sensors and activated them. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Fixes_isCommunicationStarted (JNIEnv *env, jobject self)
{
  jclass cls;
  jobject m = sensors_manager (env, &cls);

  (void)self;
  return m != NULL && (*env)->GetObjectField (env, m, (*env)->GetFieldID (env, cls, "registeredSensors", "Ljava/util/Vector;")) != NULL
         && !(*env)->GetBooleanField (env, m, (*env)->GetFieldID (env, cls, "inactive", "Z"));
}

/* The connected OBD sensor delivers fixed (CD) data: SensorsManager.cdAvailable. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Sensors_sensorsSupportCD (JNIEnv *env, jobject self)
{
  jclass cls;
  jobject m = sensors_manager (env, &cls);
  jboolean cd;

  (void)self;
  if (m == NULL)
    return JNI_FALSE;
  cd = (*env)->CallBooleanMethod (env, m, (*env)->GetMethodID (env, cls, "cdAvailable", "()Z"));
  return gl_check_exception (env) ? JNI_FALSE : cd;
}

/* ---- calories: a rider of 85 kg with the bicycle; 25 kcal a km on the flat, and each climb at an efficiency of 24 % ---- */

void fixes_calories_add_height (int32_t height10, int64_t distance10)
{
  if (C.count < MAX_HEIGHTS)
    {
      C.height10[C.count] = height10;
      C.distance10[C.count++] = distance10;
    }
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Fixes_resetCaloriesHistory (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  C.count = 0;
}

/* The kcal spent up to distance10 (1/10 m) of the height history: the distance, and the height climbed on it. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Fixes_caloriesForDistance10 (JNIEnv *env, jobject self, jlong distance10)
{
  double climbed10 = 0.0;
  int i;

  (void)env, (void)self;
  for (i = 1; i < C.count && C.distance10[i] <= distance10; i++)
    if (C.height10[i] > C.height10[i - 1])
      climbed10 += C.height10[i] - C.height10[i - 1];
  return (jint)llround (distance10 / 10000.0 * 25.0 + 85.0 * 9.81 * climbed10 / 10.0 / 0.24 / 4184.0);
}
