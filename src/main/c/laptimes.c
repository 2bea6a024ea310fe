/* Lap times of GPSLibrary: the Laps natives of the lap list and lap details on the record store. */
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "gpslib.h"
#include "importexport.h"
#include "laptimes.h"
#include "pois.h"
#include "prefs.h"

#define LAPS_CLASS "com/obrivik/gpslibrary/model/Laps$LapTimeType"
#define MAX_TAGS 32

/* Lap recording types: 0 a recording without triggers (e.g. imported), 1 a lap timed by hand,
   2 a lap between triggers with its complete data, 3 such a lap with its data cut (incomplete). */
static const char *const recordingNames[] = { "Recording", "Manual Lap", "Triggered Lap", "Incomplete Lap" };

/* A tag: a record of table "LapTags"; its index is its bit in a lap's tags. */
typedef struct {
  char name[32];
  int32_t colorIndex;
} TagRecord;

static StoreTable *tags_table (void)
{
  static StoreTable *t;

  if (t == NULL)
    t = store_open ("LapTags", sizeof (TagRecord));
  return t;
}

LapRecord *lt_all (int *n)
{
  struct Laps *laps = laps_instance ();
  int i, count = laps_num_laps (laps);
  LapRecord *all = count > 0 ? malloc ((size_t)count * sizeof *all) : NULL;

  *n = 0;
  if (all == NULL)
    return NULL;
  for (i = 0; i < count; i++)
    if (!laps_get (laps, i, &all[i]))
      memset (&all[i], 0, sizeof all[i]);
  *n = count;
  return all;
}

static bool same_session (const LapRecord *a, const LapRecord *b)
{
  int64_t gap = b->dateAndTimeInSeconds - (a->dateAndTimeInSeconds + a->lapTime100 / 100);

  return a->trackIndex == b->trackIndex && b->dateAndTimeInSeconds >= a->dateAndTimeInSeconds && gap <= LT_SESSION_GAP;
}

static bool same_trackday (const LapRecord *a, const LapRecord *b)
{
  return a->trackIndex == b->trackIndex && a->dateAndTimeInSeconds / 86400 == b->dateAndTimeInSeconds / 86400;
}

static int lt_range (const LapRecord *laps, int n, int i, int *first, int *last, bool (*same) (const LapRecord *, const LapRecord *))
{
  int f = i, l = i;

  if (i < 0 || i >= n)
    {
      *first = *last = LAPS_NO_LAP;
      return 0;
    }
  while (f > 0 && same (&laps[f - 1], &laps[f]))
    f--;
  while (l + 1 < n && same (&laps[l], &laps[l + 1]))
    l++;
  *first = f, *last = l;
  return l - f + 1;
}

int lt_session (const LapRecord *laps, int n, int i, int *first, int *last)
{
  return lt_range (laps, n, i, first, last, same_session);
}

int lt_trackday (const LapRecord *laps, int n, int i, int *first, int *last)
{
  return lt_range (laps, n, i, first, last, same_trackday);
}

int lt_fastest (const LapRecord *laps, int n, int track, int vehicle)
{
  int i, best = LAPS_NO_LAP;

  if (track == LAPS_NO_TRACK || track == 0)
    return LAPS_NO_LAP;
  for (i = 0; i < n; i++)
    if (laps[i].trackIndex == track && laps[i].lapTime100 > 0 && laps[i].lapRecordingType != 3
        && (vehicle < 0 || laps[i].vehicleIndex == vehicle) && (best == LAPS_NO_LAP || laps[i].lapTime100 < laps[best].lapTime100))
      best = i;
  return best;
}

static void queue_url (JNIEnv *env, jobject queue, const LapRecord *lap)
{
  if (queue != NULL && lap->videoUrl[0] != '\0')
    {
      jstring url = gl_jstr (env, lap->videoUrl);

      ie_call_listener (env, queue, "add", "(Ljava/lang/String;)V", url);
      (*env)->DeleteLocalRef (env, url);
    }
}

/* Renumbers the recorded fixes after lap `from` is gone (to < 0) or joined into lap `to`. */
static void move_records (int from, int to)
{
  StoreTable *t = ie_records ();
  GPSRecord r;
  int i;

  for (i = store_count (t) - 1; i >= 0; i--)
    if (store_get (t, i, &r, sizeof r) >= 0 && r.lapIndex >= from)
      {
        if (r.lapIndex == from && to < 0)
          {
            store_delete (t, i);
            continue;
          }
        r.lapIndex = r.lapIndex == from ? to : r.lapIndex - 1;
        store_update (t, i, &r, sizeof r);
      }
  store_checkpoint (t);
}

void lt_delete_lap (JNIEnv *env, int i, jobject queue)
{
  struct Laps *laps = laps_instance ();
  LapRecord lap;

  if (!laps_get (laps, i, &lap))
    return;
  queue_url (env, queue, &lap);
  store_delete (laps->lapTimes, i);
  store_checkpoint (laps->lapTimes);
  move_records (i, -1);
}

static jobject lap_to_java (JNIEnv *env, const LapRecord *lap)
{
  jclass cls = gl_class (env, LAPS_CLASS);
  jobject obj, im;

  if (cls == NULL)
    return NULL;
  obj = (*env)->NewObject (env, cls, (*env)->GetMethodID (env, cls, "<init>", "()V"));
  if (obj == NULL)
    return NULL;
#define SETJ(f, v) (*env)->SetLongField (env, obj, (*env)->GetFieldID (env, cls, f, "J"), v)
#define SETS(f, v) (*env)->SetShortField (env, obj, (*env)->GetFieldID (env, cls, f, "S"), v)
#define SETI(f, v) (*env)->SetIntField (env, obj, (*env)->GetFieldID (env, cls, f, "I"), v)
#define SETZ(f, v) (*env)->SetBooleanField (env, obj, (*env)->GetFieldID (env, cls, f, "Z"), v)
#define SETSTR(f, v) (*env)->SetObjectField (env, obj, (*env)->GetFieldID (env, cls, f, "Ljava/lang/String;"), (v)[0] ? gl_jstr (env, v) : NULL)
  SETJ ("lapTime100", lap->lapTime100);
  SETJ ("dateAndTimeInSeconds", lap->dateAndTimeInSeconds);
  SETJ ("overallDistance10", lap->overallDistance10);
  SETJ ("syncPoint100", lap->syncPoint100);
  SETS ("ambientTemperature10", lap->ambientTemperature10);
  SETI ("ambientPressure1000", lap->ambientPressure1000);
  SETS ("relativeHumidity100", lap->relativeHumidity100);
  SETS ("vehicleIndex", lap->vehicleIndex);
  SETS ("lapRecordingType", lap->lapRecordingType);
  SETS ("weatherCondition", lap->weatherCondition);
  SETI ("tags", lap->tags);
  SETZ ("locked", lap->locked);
  SETZ ("hasData", lap->hasData);
  SETZ ("hasOBD", lap->hasOBD);
  SETZ ("hasTPMS", lap->hasTPMS);
  SETSTR ("note", lap->note);
  SETSTR ("videoUrl", lap->videoUrl);
  im = (*env)->GetObjectField (env, obj, (*env)->GetFieldID (env, cls, "intermediateTimes", "L" FIXTYPES_PKG "IntermediatesType;"));
  intermediates_to_java (env, &lap->intermediateTimes, im);
  return obj;
}

static void lap_from_java (JNIEnv *env, jobject obj, LapRecord *lap)
{
  jclass cls = gl_class (env, LAPS_CLASS);
  jobject im;

#define GETJ(f) (*env)->GetLongField (env, obj, (*env)->GetFieldID (env, cls, f, "J"))
#define GETS(f) (*env)->GetShortField (env, obj, (*env)->GetFieldID (env, cls, f, "S"))
#define GETI(f) (*env)->GetIntField (env, obj, (*env)->GetFieldID (env, cls, f, "I"))
#define GETZ(f) (*env)->GetBooleanField (env, obj, (*env)->GetFieldID (env, cls, f, "Z"))
#define GETSTR(f, buf) gl_utf8_buf (env, (*env)->GetObjectField (env, obj, (*env)->GetFieldID (env, cls, f, "Ljava/lang/String;")), buf, sizeof buf)
  lap->lapTime100 = GETJ ("lapTime100");
  lap->dateAndTimeInSeconds = GETJ ("dateAndTimeInSeconds");
  lap->overallDistance10 = GETJ ("overallDistance10");
  lap->syncPoint100 = GETJ ("syncPoint100");
  lap->ambientTemperature10 = GETS ("ambientTemperature10");
  lap->ambientPressure1000 = GETI ("ambientPressure1000");
  lap->relativeHumidity100 = GETS ("relativeHumidity100");
  lap->vehicleIndex = GETS ("vehicleIndex");
  lap->lapRecordingType = GETS ("lapRecordingType");
  lap->weatherCondition = GETS ("weatherCondition");
  lap->tags = GETI ("tags");
  lap->locked = GETZ ("locked");
  lap->hasData = GETZ ("hasData");
  lap->hasOBD = GETZ ("hasOBD");
  lap->hasTPMS = GETZ ("hasTPMS");
  GETSTR ("note", lap->note);
  GETSTR ("videoUrl", lap->videoUrl);
  im = (*env)->GetObjectField (env, obj, (*env)->GetFieldID (env, cls, "intermediateTimes", "L" FIXTYPES_PKG "IntermediatesType;"));
  intermediates_from_java (env, im, &lap->intermediateTimes);
}

static bool put_lap (int i, const LapRecord *lap)
{
  struct Laps *laps = laps_instance ();

  if (store_update (laps->lapTimes, i, lap, sizeof *lap) != 0)
    return false;
  store_checkpoint (laps->lapTimes);
  return true;
}

/* ---- natives ---- */

JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_Laps_getLapTime (JNIEnv *env, jobject self, jint index)
{
  LapRecord lap;

  (void)self;
  return laps_get (laps_instance (), index, &lap) ? lap_to_java (env, &lap) : NULL;
}

/* Writes a lap back: changeLapTime(track or 255 for the lap's own, lapIndex, lapTime). */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Laps_changeLapTime (JNIEnv *env, jobject self, jint track, jint lapIndex, jobject lapTime)
{
  LapRecord lap;

  (void)self;
  if (lapTime == NULL || !laps_get (laps_instance (), lapIndex, &lap))
    return;
  lap_from_java (env, lapTime, &lap);
  if (track != LAPS_NO_TRACK)
    lap.trackIndex = (int16_t)track;
  put_lap (lapIndex, &lap);
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Laps_getLapTimeTime (JNIEnv *env, jobject self, jint lapIndex)
{
  LapRecord lap;

  (void)env, (void)self;
  return laps_get (laps_instance (), lapIndex, &lap) ? lap.lapTime100 : 0;
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Laps_getLastLapTimeTime (JNIEnv *env, jobject self)
{
  struct Laps *laps = laps_instance ();
  LapRecord lap;

  (void)env, (void)self;
  return laps_get (laps, laps_num_laps (laps) - 1, &lap) ? lap.lapTime100 : 0;
}

JNIEXPORT jshort JNICALL Java_com_obrivik_gpslibrary_model_Laps_getLapAmbientTemperature10 (JNIEnv *env, jobject self, jint lapIndex)
{
  LapRecord lap;

  (void)env, (void)self;
  return laps_get (laps_instance (), lapIndex, &lap) ? lap.ambientTemperature10 : 0;
}

/* The split triggers (type 4) of a track, in their order; at most 8 count. */
static int track_splits (int track, GPSCoordinate *pos)
{
  StoreTable *t = pois_instance ()->pois;
  POIRecord poi;
  int i, n = 0;

  for (i = 0; i < store_count (t) && n < 8; i++)
    if (store_get (t, i, &poi, sizeof poi) >= 0 && poi.trackIndex == track && poi.triggerType == 4)
      pos[n++] = poi.pos;
  return n;
}

/* The number of intermediates of a track (its callers pass a track). */
JNIEXPORT jshort JNICALL Java_com_obrivik_gpslibrary_model_Laps_getNumIntermediates (JNIEnv *env, jobject self, jint track)
{
  GPSCoordinate pos[8];

  (void)env, (void)self;
  return (jshort)track_splits (track, pos);
}

/* Sector s (1..numIntermediates + 1) of a lap: from the intermediate before it (or the start) to the one
   that ends it (or the finish); the intermediates hold times and distances from the start. */
static int64_t sector_value (jint lapIndex, jshort s, bool distance)
{
  LapRecord lap;
  const Intermediates *im = &lap.intermediateTimes;
  int64_t end, begin;

  if (!laps_get (laps_instance (), lapIndex, &lap) || s < 1 || s > im->numIntermediates + 1 || im->numIntermediates > 8)
    return 0;
  end = s <= im->numIntermediates ? (distance ? im->distanceFromStart10[s - 1] : im->intermediateTime100[s - 1])
                                  : (distance ? lap.overallDistance10 : lap.lapTime100);
  begin = s > 1 ? (distance ? im->distanceFromStart10[s - 2] : im->intermediateTime100[s - 2]) : 0;
  return end - begin;
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Laps_getLapSectorTime (JNIEnv *env, jobject self, jint lapIndex, jshort s)
{
  (void)env, (void)self;
  return sector_value (lapIndex, s, false);
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Laps_getLapSectorDistance (JNIEnv *env, jobject self, jint lapIndex, jshort s)
{
  (void)env, (void)self;
  return sector_value (lapIndex, s, true);
}

/* The sum of the best times of each sector of a track's laps (of one vehicle, 0: all). */
JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Laps_getFastestVirtualLapTime (JNIEnv *env, jobject self, jint track, jint vehicle)
{
  int n, i, s, sectors = -1;
  LapRecord *all = lt_all (&n);
  int64_t best[9], sum = 0;

  (void)env, (void)self;
  for (i = 0; i < n; i++)
    if (all[i].trackIndex == track && all[i].lapTime100 > 0 && all[i].lapRecordingType != 3 && (vehicle == 0 || all[i].vehicleIndex == vehicle)
        && all[i].intermediateTimes.numIntermediates <= 8)
      {
        int ns = all[i].intermediateTimes.numIntermediates + 1;

        if (ns < sectors) /* the laps with the most sectors count (one without splits has one) */
          continue;
        for (s = 1; s <= ns; s++)
          {
            int64_t v = sector_value (i, (jshort)s, false);

            if (ns > sectors || v < best[s - 1])
              best[s - 1] = v;
          }
        sectors = ns;
      }
  for (s = 0; s < sectors; s++)
    sum += best[s];
  free (all);
  return sum;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Laps_hasDataRecording (JNIEnv *env, jobject self, jint lapIndex)
{
  LapRecord lap;

  (void)env, (void)self;
  return laps_get (laps_instance (), lapIndex, &lap) && lap.hasData;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Laps_hasOBDRecording (JNIEnv *env, jobject self, jint lapIndex)
{
  LapRecord lap;

  (void)env, (void)self;
  return laps_get (laps_instance (), lapIndex, &lap) && lap.hasOBD;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Laps_hasTPMSRecording (JNIEnv *env, jobject self, jint lapIndex)
{
  LapRecord lap;

  (void)env, (void)self;
  return laps_get (laps_instance (), lapIndex, &lap) && lap.hasTPMS;
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Laps_LapRecordingString (JNIEnv *env, jclass cls, jshort type)
{
  (void)cls;
  return gl_jstr (env, type >= 0 && type < 4 ? recordingNames[type] : "");
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Laps_isTriggeredLapRecording (JNIEnv *env, jclass cls, jshort type)
{
  (void)env, (void)cls;
  return type == 2;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Laps_isCompleteLapRecording (JNIEnv *env, jclass cls, jshort type)
{
  (void)env, (void)cls;
  return type == 2;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Laps_changeLapTimeNote (JNIEnv *env, jobject self, jint lapIndex, jstring note)
{
  LapRecord lap;

  (void)self;
  if (!laps_get (laps_instance (), lapIndex, &lap))
    return;
  gl_utf8_buf (env, note, lap.note, sizeof lap.note);
  put_lap (lapIndex, &lap);
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Laps_getTags (JNIEnv *env, jobject self, jint lapIndex)
{
  LapRecord lap;

  (void)env, (void)self;
  return laps_get (laps_instance (), lapIndex, &lap) ? lap.tags : 0;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Laps_changeTags (JNIEnv *env, jobject self, jint lapIndex, jint tags)
{
  LapRecord lap;

  (void)env, (void)self;
  if (laps_get (laps_instance (), lapIndex, &lap))
    lap.tags = tags, put_lap (lapIndex, &lap);
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Laps_getNumTags (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return store_count (tags_table ());
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Laps_getTagName (JNIEnv *env, jobject self, jint tag)
{
  TagRecord rec;

  (void)self;
  if (store_get (tags_table (), tag, &rec, sizeof rec) < 0)
    return NULL;
  rec.name[sizeof rec.name - 1] = '\0';
  return gl_jstr (env, rec.name);
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Laps_getTagColorIndex (JNIEnv *env, jobject self, jint tag)
{
  TagRecord rec;

  (void)env, (void)self;
  return store_get (tags_table (), tag, &rec, sizeof rec) >= 0 ? rec.colorIndex : 0;
}

/* The tag of that name, -1 when there is none. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Laps_getTagIndex (JNIEnv *env, jobject self, jstring name)
{
  TagRecord rec;
  char wanted[sizeof rec.name];
  int i;

  (void)self;
  gl_utf8_buf (env, name, wanted, sizeof wanted);
  for (i = 0; i < store_count (tags_table ()); i++)
    if (store_get (tags_table (), i, &rec, sizeof rec) >= 0 && strncmp (rec.name, wanted, sizeof rec.name) == 0)
      return i;
  return -1;
}

/* A new tag (its colour the next of the palette); -1 when all 32 bits are taken. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Laps_addTagName (JNIEnv *env, jobject self, jstring name)
{
  StoreTable *t = tags_table ();
  TagRecord rec;
  int i;

  (void)self;
  if (store_count (t) >= MAX_TAGS)
    return -1;
  memset (&rec, 0, sizeof rec);
  gl_utf8_buf (env, name, rec.name, sizeof rec.name);
  rec.colorIndex = store_count (t);
  i = store_append (t, &rec, sizeof rec);
  store_checkpoint (t);
  return i;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Laps_changeTagName (JNIEnv *env, jobject self, jint tag, jstring name)
{
  TagRecord rec;

  (void)self;
  if (store_get (tags_table (), tag, &rec, sizeof rec) < 0)
    return;
  gl_utf8_buf (env, name, rec.name, sizeof rec.name);
  store_update (tags_table (), tag, &rec, sizeof rec);
  store_checkpoint (tags_table ());
}

/* Removes a tag; the laps lose its bit and the bits of the tags behind it move down one. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Laps_removeTag (JNIEnv *env, jobject self, jint tag)
{
  struct Laps *laps = laps_instance ();
  uint32_t low = tag > 0 ? ((1u << tag) - 1) : 0;
  LapRecord lap;
  int i;

  (void)env, (void)self;
  if (store_delete (tags_table (), tag) != 0)
    return;
  store_checkpoint (tags_table ());
  for (i = 0; i < laps_num_laps (laps); i++)
    if (laps_get (laps, i, &lap) && lap.tags != 0)
      {
        uint32_t t = (uint32_t)lap.tags;

        lap.tags = (int32_t)((t & low) | ((t >> 1) & ~low & 0x7fffffffu));
        store_update (laps->lapTimes, i, &lap, sizeof lap);
      }
  store_checkpoint (laps->lapTimes);
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Laps_sessionIndexes (JNIEnv *env, jobject self, jint lapIndex, jobject first, jobject last)
{
  int n, f, l, count;
  LapRecord *all = lt_all (&n);

  (void)self;
  count = lt_session (all, n, lapIndex, &f, &l);
  free (all);
  gl_out_int (env, first, f);
  gl_out_int (env, last, l);
  return count;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Laps_trackdayIndexes (JNIEnv *env, jobject self, jint lapIndex, jobject first, jobject last)
{
  int n, f, l, count;
  LapRecord *all = lt_all (&n);

  (void)self;
  count = lt_trackday (all, n, lapIndex, &f, &l);
  free (all);
  gl_out_int (env, first, f);
  gl_out_int (env, last, l);
  return count;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Laps_latestSessionIndexes (JNIEnv *env, jobject self, jobject first, jobject last)
{
  return Java_com_obrivik_gpslibrary_model_Laps_sessionIndexes (env, self, laps_num_laps (laps_instance ()) - 1, first, last) > 0;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Laps_latestTrackdayIndexes (JNIEnv *env, jobject self, jobject first, jobject last)
{
  return Java_com_obrivik_gpslibrary_model_Laps_trackdayIndexes (env, self, laps_num_laps (laps_instance ()) - 1, first, last) > 0;
}

/* Lap i is the fastest of its track. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Laps_isFastestLap (JNIEnv *env, jobject self, jint lapIndex)
{
  int n;
  LapRecord *all = lt_all (&n);
  bool fastest = lapIndex >= 0 && lapIndex < n && lt_fastest (all, n, all[lapIndex].trackIndex, -1) == lapIndex;

  (void)env, (void)self;
  free (all);
  return fastest;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Laps_getReferenceLapIndexForTrack (JNIEnv *env, jobject self, jint track)
{
  int n, best;
  LapRecord *all = lt_all (&n);

  (void)env, (void)self;
  best = lt_fastest (all, n, track, -1);
  free (all);
  return best;
}

/* The reference of a lap: the fastest lap of its track, of its vehicle unless `other` (any vehicle). */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Laps_getReferenceLapIndexForLap (JNIEnv *env, jobject self, jint lapIndex, jboolean other)
{
  int n, best = LAPS_NO_LAP;
  LapRecord *all = lt_all (&n);

  (void)env, (void)self;
  if (lapIndex >= 0 && lapIndex < n)
    best = lt_fastest (all, n, all[lapIndex].trackIndex, other ? -1 : all[lapIndex].vehicleIndex);
  free (all);
  return best;
}

/* A lap is another driver's when it was imported from another driver's lap file: the Laps table keeps
   only the own driver's laps. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Laps_isOtherDriversLap (JNIEnv *env, jobject self, jint lapIndex)
{
  (void)env, (void)self, (void)lapIndex;
  return JNI_FALSE;
}

/* The track's registered distance when it has one, else the given distance. */
JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Laps_standardTrackDistance10 (JNIEnv *env, jobject self, jint track, jlong distance10)
{
  TrackRecord rec;

  (void)env, (void)self;
  return laps_get_track (laps_instance (), track, &rec) && rec.distance10 > 0 ? rec.distance10 : distance10;
}

/* The lap's video: its URL (null if none), sync point, and overlay type. */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Laps_getVideoFields (JNIEnv *env, jobject self, jint lapIndex, jobject syncPoint, jobject overlayType)
{
  LapRecord lap;

  (void)self;
  if (!laps_get (laps_instance (), lapIndex, &lap) || lap.videoUrl[0] == '\0')
    return NULL;
  gl_out_long (env, syncPoint, lap.syncPoint100);
  gl_out_int (env, overlayType, lap.overlayType);
  return gl_jstr (env, lap.videoUrl);
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Laps_getNumVideos (JNIEnv *env, jobject self, jint lapIndex, jobject selected)
{
  LapRecord lap;
  int n = laps_get (laps_instance (), lapIndex, &lap) && lap.videoUrl[0] != '\0' ? 1 : 0;

  if (n > 0 && lap.numRawVideos > n)
    n = lap.numRawVideos;

  (void)self;
  gl_out_int (env, selected, n > 0 ? lap.overlayType : 0);
  return n;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Laps_deleteLapTime (JNIEnv *env, jobject self, jint lapIndex, jobject queue)
{
  (void)self;
  lt_delete_lap (env, lapIndex, queue);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Laps_deleteAllLapTimes (JNIEnv *env, jobject self, jobject queue)
{
  struct Laps *laps = laps_instance ();
  LapRecord lap;
  int i;

  (void)self;
  for (i = 0; i < laps_num_laps (laps); i++)
    if (laps_get (laps, i, &lap))
      queue_url (env, queue, &lap);
  store_clear (laps->lapTimes);
  store_checkpoint (laps->lapTimes);
  store_clear (ie_records ());
  store_checkpoint (ie_records ());
}

/* A lap joins its predecessor when both are on one track and it follows it in one session. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Laps_canJoinWithPrevious (JNIEnv *env, jobject self, jint lapIndex)
{
  struct Laps *laps = laps_instance ();
  LapRecord a, b;

  (void)env, (void)self;
  return lapIndex > 0 && laps_get (laps, lapIndex - 1, &a) && laps_get (laps, lapIndex, &b) && same_session (&a, &b);
}

/* Joins laps first..last into lap first: times and distances add up, the fixes go to lap first. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Laps_joinLapTimes (JNIEnv *env, jobject self, jint first, jint last)
{
  struct Laps *laps = laps_instance ();
  LapRecord into, lap;
  int i;

  (void)env, (void)self;
  if (first >= last || !laps_get (laps, first, &into) || last >= laps_num_laps (laps))
    return;
  for (i = last; i > first; i--)
    if (laps_get (laps, first + 1, &lap))
      {
        into.lapTime100 += lap.lapTime100;
        into.overallDistance10 += lap.overallDistance10;
        into.hasData |= lap.hasData, into.hasOBD |= lap.hasOBD, into.hasTPMS |= lap.hasTPMS;
        into.tags |= lap.tags;
        store_delete (laps->lapTimes, first + 1);
        move_records (first + 1, first);
      }
  into.intermediateTimes.numIntermediates = 0;
  into.lapRecordingType = 0;
  store_update (laps->lapTimes, first, &into, sizeof into);
  store_checkpoint (laps->lapTimes);
}

/* Deletes a track: its POIs go, its laps lose their track, the tracks behind it move down one. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Laps_deleteTrack (JNIEnv *env, jobject self, jint track)
{
  struct Laps *laps = laps_instance ();
  struct POIs *pois = pois_instance ();
  int current = laps_current_track (laps), i;
  LapRecord lap;
  POIRecord poi;

  (void)env, (void)self;
  if (track <= 0 || track > laps_num_real_tracks (laps))
    return;
  store_delete (laps->tracks, track);
  store_checkpoint (laps->tracks);
  for (i = 0; i < laps_num_laps (laps); i++)
    if (laps_get (laps, i, &lap) && lap.trackIndex >= track && lap.trackIndex != LAPS_NO_TRACK)
      {
        lap.trackIndex = lap.trackIndex == track ? LAPS_NO_TRACK : lap.trackIndex - 1;
        store_update (laps->lapTimes, i, &lap, sizeof lap);
      }
  store_checkpoint (laps->lapTimes);
  for (i = store_count (pois->pois) - 1; i >= 0; i--)
    if (store_get (pois->pois, i, &poi, sizeof poi) >= 0 && poi.trackIndex >= track)
      {
        if (poi.trackIndex == track)
          store_delete (pois->pois, i);
        else
          poi.trackIndex--, store_update (pois->pois, i, &poi, sizeof poi);
      }
  store_checkpoint (pois->pois);
  if (current >= track)
    prefs_set_int ("currentTrack", current == track ? 0 : current - 1);
}

/* Deletes a track that has neither laps nor POIs; true when it did. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Laps_deleteTrackIfEmpty (JNIEnv *env, jobject self, jint track)
{
  struct Laps *laps = laps_instance ();
  LapRecord lap;
  int i;

  if (track <= 0 || track > laps_num_real_tracks (laps) || pois_count_for_track (pois_instance (), track) > 0)
    return JNI_FALSE;
  for (i = 0; i < laps_num_laps (laps); i++)
    if (laps_get (laps, i, &lap) && lap.trackIndex == track)
      return JNI_FALSE;
  Java_com_obrivik_gpslibrary_model_Laps_deleteTrack (env, self, track);
  return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Laps_setTracknameForTrack (JNIEnv *env, jobject self, jint track, jstring name)
{
  struct Laps *laps = laps_instance ();
  TrackRecord rec;

  (void)self;
  if (!laps_get_track (laps, track, &rec))
    return;
  gl_utf8_buf (env, name, rec.name, sizeof rec.name);
  store_update (laps->tracks, track, &rec, sizeof rec);
  store_checkpoint (laps->tracks);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Laps_setCurrentTrack (JNIEnv *env, jobject self, jint track)
{
  (void)env, (void)self;
  prefs_set_int ("currentTrack", track > 0 && track <= laps_num_real_tracks (laps_instance ()) ? track : 0);
}

/* The laps that the lap details' changes apply to: the session of the lap, kept from the first change until
   resetForSessionOrTrackday (a track change may join the session with neighbouring laps). */
static int groupFirst = -1, groupLast = -1;

static void change_group (JNIEnv *env, jint lapIndex, int what, jint value, jobject listener)
{
  int n, i;
  LapRecord *all = lt_all (&n);

  if (groupFirst < 0 || lapIndex < groupFirst || lapIndex > groupLast || groupLast >= n)
    lt_session (all, n, lapIndex, &groupFirst, &groupLast);
  for (i = groupFirst; i <= groupLast && i < n; i++)
    {
      if (what == 0)
        all[i].tags = value;
      else if (what == 1)
        all[i].vehicleIndex = (int16_t)value;
      else
        all[i].trackIndex = (int16_t)value;
      store_update (laps_instance ()->lapTimes, i, &all[i], sizeof all[i]);
    }
  store_checkpoint (laps_instance ()->lapTimes);
  free (all);
  if (listener != NULL)
    ie_call_listener (env, listener, "onChangeResult", "(I)V", lapIndex);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Laps_changeTagsForSessionOrTrackday (JNIEnv *env, jobject self, jint lapIndex, jint tags, jobject listener)
{
  (void)self;
  change_group (env, lapIndex, 0, tags, listener);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Laps_changeVehicleForSessionOrTrackday (JNIEnv *env, jobject self, jint lapIndex, jint vehicle, jobject listener)
{
  (void)self;
  change_group (env, lapIndex, 1, vehicle, listener);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Laps_changeTrackForSessionOrTrackday (JNIEnv *env, jobject self, jint lapIndex, jint track, jobject listener)
{
  (void)self;
  change_group (env, lapIndex, 2, track, listener);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Laps_resetForSessionOrTrackday (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  groupFirst = groupLast = -1;
}

/* Laps of a track are compared at equal positions when the track is laid down (triggers or a registered
   distance); other laps by time. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Laps_isReferenceByPositionTrack (JNIEnv *env, jobject self, jint track)
{
  TrackRecord rec;

  (void)env, (void)self;
  return laps_get_track (laps_instance (), track, &rec) && (rec.distance10 > 0 || pois_count_for_track (pois_instance (), track) > 0);
}

/* Recomputes the distances and times from start of a lap's fixes from its first fix (after a fix went);
   the lap takes the new distance, and the new time unless triggers timed it completely. True when the
   lap's distance changed. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Laps_adjustDistanceAndTicksFromStart (JNIEnv *env, jobject self, jint lapIndex)
{
  StoreTable *t = ie_records ();
  GPSRecord r, prev, first;
  LapRecord lap;
  int64_t distance10 = 0, ticks = 0;
  int i, n = 0;
  bool changed;

  (void)env, (void)self;
  if (!laps_get (laps_instance (), lapIndex, &lap))
    return JNI_FALSE;
  for (i = 0; i < store_count (t); i++)
    if (store_get (t, i, &r, sizeof r) >= 0 && r.lapIndex == lapIndex)
      {
        if (n++ == 0)
          first = r;
        else
          distance10 += (int64_t)llround (geo_distance10 (&prev.gpsFix.pos, &r.gpsFix.pos));
        ticks = (r.gpsFix.recSeconds - first.gpsFix.recSeconds) * 100 + r.gpsFix.recHundredsSeconds - first.gpsFix.recHundredsSeconds;
        r.distanceFromStart10 = distance10, r.ticksFromStart100 = ticks;
        store_update (t, i, &r, sizeof r);
        prev = r;
      }
  store_checkpoint (t);
  changed = distance10 != lap.overallDistance10;
  lap.overallDistance10 = distance10;
  if (lap.lapRecordingType != 2)
    lap.lapTime100 = ticks;
  lap.hasData = n > 0;
  put_lap (lapIndex, &lap);
  return changed;
}

/* The area of a track: the box around its triggers and POIs and its registered first and last spot. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Laps_getAreaForTrack (JNIEnv *env, jobject self, jint track, jobject minCorner, jobject maxCorner)
{
  StoreTable *t = pois_instance ()->pois;
  TrackRecord rec;
  GPSCoordinate pts[2], lo = { 0, 0 }, hi = { 0, 0 };
  POIRecord poi;
  int i, n = 0;

  (void)self;
  if (!laps_get_track (laps_instance (), track, &rec))
    return JNI_FALSE;
  pts[0] = rec.firstSpot, pts[1] = rec.lastSpot;
  for (i = -2; i < store_count (t); i++)
    {
      const GPSCoordinate *p = i < 0 ? &pts[i + 2] : &poi.pos;

      if (i >= 0 && (store_get (t, i, &poi, sizeof poi) < 0 || poi.trackIndex != track))
        continue;
      if (p->latitude == 0 && p->longitude == 0)
        continue;
      if (n++ == 0)
        lo = hi = *p;
      lo.latitude = fmin (lo.latitude, p->latitude), lo.longitude = fmin (lo.longitude, p->longitude);
      hi.latitude = fmax (hi.latitude, p->latitude), hi.longitude = fmax (hi.longitude, p->longitude);
    }
  if (n == 0)
    return JNI_FALSE;
  coord_to_java (env, &lo, minCorner);
  coord_to_java (env, &hi, maxCorner);
  return JNI_TRUE;
}

/* "Lap n (m:ss.hh)"; verbose adds the track and the date and time. */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Laps_getDescriptionForLapTime (JNIEnv *env, jobject self, jint lapIndex, jboolean verbose)
{
  LapRecord lap;
  TrackRecord track;
  char text[160], day[40] = "";
  time_t t;
  struct tm tm;
  int64_t h = 0;

  (void)self;
  if (!laps_get (laps_instance (), lapIndex, &lap))
    return gl_jstr (env, "");
  h = lap.lapTime100;
  snprintf (text, sizeof text, "Lap %d (%d:%02d.%02d)", lapIndex + 1, (int)(h / 6000), (int)(h / 100 % 60), (int)(h % 100));
  if (verbose)
    {
      t = (time_t)(lap.dateAndTimeInSeconds - GL_PALM_EPOCH_OFFSET);
      gmtime_r (&t, &tm);
      strftime (day, sizeof day, "%Y-%m-%d %H:%M", &tm);
      if (!laps_get_track (laps_instance (), lap.trackIndex, &track))
        track.name[0] = '\0';
      track.name[sizeof track.name - 1] = '\0';
      snprintf (text + strlen (text), sizeof text - strlen (text), "%s%s, %s", track.name[0] ? ", " : "", track.name, day);
    }
  return gl_jstr (env, text);
}

/* Marks a lap as cut short: its data no longer covers the whole lap. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Laps_setLapIncomplete (JNIEnv *env, jobject self, jint lapIndex)
{
  LapRecord lap;

  (void)env, (void)self;
  if (laps_get (laps_instance (), lapIndex, &lap))
    lap.lapRecordingType = 3, put_lap (lapIndex, &lap);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Laps_purgeIntermediatesFromLapTime (JNIEnv *env, jobject self, jint lapIndex)
{
  LapRecord lap;

  (void)env, (void)self;
  if (laps_get (laps_instance (), lapIndex, &lap))
    {
      memset (&lap.intermediateTimes, 0, sizeof lap.intermediateTimes);
      put_lap (lapIndex, &lap);
    }
}

/* Deletes the recorded fixes of a lap; the lap stays with its time. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Laps_purgeGPSFromLapTime (JNIEnv *env, jobject self, jint lapIndex)
{
  StoreTable *t = ie_records ();
  LapRecord lap;
  GPSRecord r;
  int i;

  (void)env, (void)self;
  if (!laps_get (laps_instance (), lapIndex, &lap))
    return;
  for (i = store_count (t) - 1; i >= 0; i--)
    if (store_get (t, i, &r, sizeof r) >= 0 && r.lapIndex == lapIndex)
      store_delete (t, i);
  store_checkpoint (t);
  lap.hasData = lap.hasOBD = lap.hasTPMS = false;
  put_lap (lapIndex, &lap);
}

/* Finds the intermediates of a lap again on its fixes: each split trigger of its track counts at the fix
   nearest to it inside the corridor of `mode` (0 default 25 m, 1 narrow 15 m, 2 wide 30 m, 3 very wide
   60 m). Returns how many splits were found. */
static int recalculate_splits (int lapIndex, int mode)
{
  static const double corridor10[] = { 250, 150, 300, 600 };
  StoreTable *t = ie_records ();
  GPSCoordinate split[8];
  double best[8];
  LapRecord lap;
  GPSRecord r, hit[8];
  bool got[8] = { false };
  int i, k, n, found = 0;
  Intermediates im;

  if (!laps_get (laps_instance (), lapIndex, &lap))
    return 0;
  n = track_splits (lap.trackIndex, split);
  for (k = 0; k < n; k++)
    best[k] = corridor10[mode >= 0 && mode < 4 ? mode : 0];
  for (i = 0; i < store_count (t); i++)
    if (store_get (t, i, &r, sizeof r) >= 0 && r.lapIndex == lapIndex)
      for (k = 0; k < n; k++)
        if (geo_distance10 (&r.gpsFix.pos, &split[k]) < best[k])
          best[k] = geo_distance10 (&r.gpsFix.pos, &split[k]), hit[k] = r, got[k] = true;
  memset (&im, 0, sizeof im);
  for (k = 0; k < n; k++)
    if (got[k])
      {
        /* keep the intermediates in the order they were passed */
        int j = found++;

        while (j > 0 && im.intermediateTime100[j - 1] > hit[k].ticksFromStart100)
          {
            im.intermediateTime100[j] = im.intermediateTime100[j - 1], im.distanceFromStart10[j] = im.distanceFromStart10[j - 1];
            j--;
          }
        im.intermediateTime100[j] = hit[k].ticksFromStart100, im.distanceFromStart10[j] = hit[k].distanceFromStart10;
      }
  im.numIntermediates = (int16_t)found;
  lap.intermediateTimes = im;
  put_lap (lapIndex, &lap);
  return found;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Laps_recalculateSplits (JNIEnv *env, jobject self, jint lapIndex, jint mode)
{
  (void)env, (void)self;
  return recalculate_splits (lapIndex, mode);
}

/* recalculateSplits for every lap of a track with fixes; errors: the laps where a split was not found. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Laps_recalculateAllSplitsForTrack (JNIEnv *env, jobject self, jint track, jint mode, jobject errors)
{
  GPSCoordinate split[8];
  int i, n, all = 0, failed = 0, splits = track_splits (track, split);
  LapRecord *laps = lt_all (&n);

  (void)self;
  for (i = 0; i < n; i++)
    if (laps[i].trackIndex == track && laps[i].hasData)
      {
        int found = recalculate_splits (i, mode);

        all += found;
        failed += found < splits;
      }
  free (laps);
  gl_out_int (env, errors, failed);
  return all;
}

/* Gaps to a reference lap along a lap: each position is matched to the nearest fix of the reference lap
   (within 50 m, searching on from the last match, as the lap runs forward); resetGapsCalculation starts over. */
static int gapRecord = -1;

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Laps_resetGapsCalculation (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  gapRecord = -1;
}

/* calculateGapsToLapIndex(reference, pos, ticks, distance10, time gap (1/100 s), distance gap (1/10 m)) as its caller reads it;
   false when the reference lap does not pass near pos. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Laps_calculateGapsToLapIndex (JNIEnv *env, jobject self, jint ref, jobject jpos, jlong ticks,
                                                                                           jlong distance10, jobject timeGap, jobject distanceGap)
{
  StoreTable *t = ie_records ();
  GPSCoordinate pos = { 0, 0 };
  GPSRecord r, best;
  double bestDistance = 500;
  int i, bestIndex = -1, n = store_count (t);

  (void)self;
  coord_from_java (env, jpos, &pos);
  for (i = gapRecord < 0 ? 0 : gapRecord; i < n; i++)
    if (store_get (t, i, &r, sizeof r) >= 0)
      {
        if (r.lapIndex != ref)
          {
            if (bestIndex >= 0)
              break;
            continue;
          }
        if (geo_distance10 (&pos, &r.gpsFix.pos) < bestDistance)
          bestDistance = geo_distance10 (&pos, &r.gpsFix.pos), best = r, bestIndex = i;
      }
  if (bestIndex < 0)
    return JNI_FALSE;
  gapRecord = bestIndex;
  gl_out_int (env, timeGap, (jint)(ticks - best.ticksFromStart100));
  gl_out_int (env, distanceGap, (jint)(distance10 - best.distanceFromStart10));
  return JNI_TRUE;
}

/* Links a video to a lap with its overlay type; one not overlaid is the lap's master raw video, as a recorded one is. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Laps_addVideo (JNIEnv *env, jobject self, jint lapIndex, jstring url, jint overlayType)
{
  LapRecord lap;

  (void)self;
  if (!laps_get (laps_instance (), lapIndex, &lap))
    return;
  gl_utf8_buf (env, url, lap.videoUrl, sizeof lap.videoUrl);
  lap.syncPoint100 = 0;
  lap.overlayType = overlayType != 1 ? 2 : 1;
  if (overlayType != 1)
    laps_keep_raw (&lap);
  put_lap (lapIndex, &lap);
}

/* Unlinks the lap's video (index 0; the lap keeps no raw videos); its file goes to the deletion queue
   when no other lap uses it. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Laps_unlinkVideo (JNIEnv *env, jobject self, jint lapIndex, jint videoIndex, jobject queue)
{
  LapRecord lap, other;
  int i;
  bool used = false;

  (void)self;
  if (videoIndex != 0 || !laps_get (laps_instance (), lapIndex, &lap) || lap.videoUrl[0] == '\0')
    return;
  for (i = 0; i < laps_num_laps (laps_instance ()); i++)
    used |= i != lapIndex && laps_get (laps_instance (), i, &other) && strcmp (other.videoUrl, lap.videoUrl) == 0;
  if (!used)
    queue_url (env, queue, &lap);
  lap.videoUrl[0] = '\0';
  lap.syncPoint100 = 0;
  put_lap (lapIndex, &lap);
}
