/* Triggers and POIs of GPSLibrary: the POIs natives of the POI lists, trigger details and maps on the POI table. */
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include "gpslib.h"
#include "fixes.h"
#include "importexport.h"
#include "laps.h"
#include "pois.h"

#define NO_POI 0xffff
#define MAX_POIS 2000
#define DUPLICATE_DISTANCE10 200   /* a POI closer than 20 m to another is a duplicate */
#define NEARBY_DISTANCE10 50000    /* a track is nearby when one of its POIs is closer than 5 km */
#define MAX_INTERMEDIATES 8

/* Trigger types: 0 none (a plain POI), 1 start and finish, 2 finish, 3 start, 4 split, 5 standing start,
   6 pit lane, 7 waypoint, 8 alert on track, 9 waypoint start, 10 waypoint finish, 11 announcement.
   Primary types: 1 trigger, 2 point of interest, 3 alert. Display positions 0..3 and levels 0..3. */
static const char *const triggerNames[] = { "None", "Start / Finish", "Finish", "Start", "Split", "Standing Start", "Pit Lane",
                                            "Waypoint", "Alert on Track", "Waypoint Start", "Waypoint Finish", "Announcement" };
static const char *const primaryNames[] = { "", "Trigger", "Point of Interest", "Alert" };
static const char *const primaryImages[] = { "", "settriggerdecoration.png", "poilist_gray.png", "poialertsign.png" };
/* The label positions beside a POI, as MapAnnotation.offsetAnchor places a label of that anchor. */
static const char *const positionNames[] = { "Bottom Left", "Bottom Right", "Top Left", "Top Right", "Middle", "Top", "Bottom" };
static const char *const levelNames[] = { "Small", "Medium", "Large", "Extra Large" };

#define NAME(list, i) ((i) >= 0 && (size_t)(i) < sizeof list / sizeof list[0] ? list[i] : "")

/* The POI that navigation leads to (Fixes.get/setNavigationPOI), NO_POI for none. */
static int navigationPOI = NO_POI;

/* The POI indexes of the last getPOIsInArea. */
static int *areaIndexes;
static int areaCount;

static StoreTable *table (void)
{
  return pois_instance ()->pois;
}

static bool poi_get (int i, POIRecord *poi)
{
  if (store_get (table (), i, poi, sizeof *poi) < 0)
    return false;
  poi->description[sizeof poi->description - 1] = '\0';
  return true;
}

static void poi_put (int i, const POIRecord *poi)
{
  store_update (table (), i, poi, sizeof *poi);
  store_checkpoint (table ());
}

/* The live GPS position, false without a fix. */
static bool current_position (GPSCoordinate *pos)
{
  struct Fixes *fixes = fixes_instance ();

  if (fixes == NULL || !fixes->hasGPS || !gpsfix_has_fix (&fixes->fused.gpsFix))
    return false;
  *pos = fixes->fused.gpsFix.pos;
  return true;
}

/* A new POI of a track at pos; NO_POI when the table is full. */
static int add_poi (int track, const GPSCoordinate *pos, int primaryType, int triggerType, int direction10)
{
  POIRecord poi;
  int i;

  if (store_count (table ()) >= MAX_POIS)
    return NO_POI;
  memset (&poi, 0, sizeof poi);
  poi.trackIndex = track;
  poi.pos = *pos;
  poi.primaryType = primaryType;
  poi.triggerType = triggerType;
  poi.displayDirection10 = direction10;
  poi.level = 3;
  poi.isUserDefined = true;
  i = store_append (table (), &poi, sizeof poi);
  store_checkpoint (table ());
  return i >= 0 ? i : NO_POI;
}

static jobject poi_to_java (JNIEnv *env, const POIRecord *poi)
{
  jclass cls = gl_class (env, "com/obrivik/gpslibrary/model/POIs$GPSPOIType");
  jobject obj;

  if (cls == NULL || (obj = (*env)->NewObject (env, cls, (*env)->GetMethodID (env, cls, "<init>", "()V"))) == NULL)
    return NULL;
  (*env)->SetIntField (env, obj, (*env)->GetFieldID (env, cls, "level", "I"), poi->level);
  (*env)->SetIntField (env, obj, (*env)->GetFieldID (env, cls, "direction1", "I"), poi->direction1);
  (*env)->SetIntField (env, obj, (*env)->GetFieldID (env, cls, "poiPosition", "I"), poi->poiPosition);
  (*env)->SetIntField (env, obj, (*env)->GetFieldID (env, cls, "triggerType", "I"), poi->triggerType);
  (*env)->SetBooleanField (env, obj, (*env)->GetFieldID (env, cls, "isUserDefined", "Z"), poi->isUserDefined);
  (*env)->SetObjectField (env, obj, (*env)->GetFieldID (env, cls, "pos", "L" FIXTYPES_PKG "GPSCoordinateType;"), coord_new (env, &poi->pos));
  (*env)->SetObjectField (env, obj, (*env)->GetFieldID (env, cls, "description", "Ljava/lang/String;"), gl_jstr (env, poi->description));
  return obj;
}

/* ---- static texts ---- */

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_POIs_getTriggerTypeDescription (JNIEnv *env, jclass cls, jint type, jboolean showWale)
{
  (void)cls, (void)showWale;
  return gl_jstr (env, NAME (triggerNames, type));
}

/* The list icon of a trigger type, a format with one %s for a suffix ("navigation" or none). */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_POIs_getTriggerTypeListImageName (JNIEnv *env, jclass cls, jint type)
{
  (void)cls;
  if (type == 4)
    return gl_jstr (env, "listiconintermediates%s.png");
  return gl_jstrf (env, "trigger%d%%s.png", type >= 0 && type < 12 ? type : 0);
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_POIs_getTriggerTypeMapImageName (JNIEnv *env, jclass cls, jint type, jboolean directed)
{
  (void)cls;
  return gl_jstrf (env, "maptrigger%d%s.png", type >= 0 && type < 12 ? type : 0, directed ? "directed" : "");
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_POIs_getPOIPrimaryTypeListImageName (JNIEnv *env, jclass cls, jint type)
{
  (void)cls;
  return gl_jstr (env, NAME (primaryImages, type));
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_POIs_getPositionTypeDescription (JNIEnv *env, jclass cls, jint position)
{
  (void)cls;
  return gl_jstr (env, NAME (positionNames, position));
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_POIs_getDisplayLevelDescription (JNIEnv *env, jclass cls, jint level)
{
  (void)cls;
  return gl_jstr (env, NAME (levelNames, level));
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_POIs_getPrimaryDescription (JNIEnv *env, jobject self, jint type)
{
  (void)self;
  return gl_jstr (env, NAME (primaryNames, type));
}

/* ---- the table ---- */

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_POIs_getNumPOIs (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return store_count (table ());
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_POIs_getNumPOIsForTrack (JNIEnv *env, jobject self, jint track)
{
  (void)env, (void)self;
  return pois_count_for_track (pois_instance (), track);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_POIs_isPoiLimitReached (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return store_count (table ()) >= MAX_POIS;
}

/* The index of the n-th POI of a track (the callers pass the row first, then the track); NO_POI if none. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_POIs_poiIndexFromTrackIndex (JNIEnv *env, jobject self, jint relative, jint track)
{
  POIRecord poi;
  int i;

  (void)env, (void)self;
  for (i = 0; i < store_count (table ()); i++)
    if (poi_get (i, &poi) && poi.trackIndex == track && relative-- == 0)
      return i;
  return NO_POI;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_POIs_getTrack (JNIEnv *env, jobject self, jint i)
{
  POIRecord poi;

  (void)env, (void)self;
  return poi_get (i, &poi) ? poi.trackIndex : LAPS_NO_TRACK;
}

JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_POIs_getPOIPosition (JNIEnv *env, jobject self, jint i)
{
  POIRecord poi;
  GPSCoordinate none = { 0, 0 };

  (void)self;
  return coord_new (env, poi_get (i, &poi) ? &poi.pos : &none);
}

/* Moves a POI; its index stays. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_POIs_setPOIPosition (JNIEnv *env, jobject self, jint i, jobject pos)
{
  POIRecord poi;

  (void)self;
  if (!poi_get (i, &poi))
    return NO_POI;
  coord_from_java (env, pos, &poi.pos);
  poi_put (i, &poi);
  return i;
}

/* Trigger type and track of a POI (either holder may be null). */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_POIs_getTriggerType (JNIEnv *env, jobject self, jint i, jobject type, jobject track)
{
  POIRecord poi;
  bool ok = poi_get (i, &poi);

  (void)self;
  if (type != NULL)
    gl_out_int (env, type, ok ? poi.triggerType : 0);
  if (track != NULL)
    gl_out_int (env, track, ok ? poi.trackIndex : LAPS_NO_TRACK);
}

/* setTriggerType(poi, type, track), as the trigger details call it. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_POIs_setTriggerType (JNIEnv *env, jobject self, jint i, jint type, jint track)
{
  POIRecord poi;

  (void)env, (void)self;
  if (!poi_get (i, &poi))
    return;
  poi.triggerType = type;
  poi.trackIndex = track;
  poi_put (i, &poi);
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_POIs_getPrimaryType (JNIEnv *env, jobject self, jint i)
{
  POIRecord poi;

  (void)env, (void)self;
  return poi_get (i, &poi) ? poi.primaryType : 0;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_POIs_setPrimaryType (JNIEnv *env, jobject self, jint i, jint type)
{
  POIRecord poi;

  (void)env, (void)self;
  if (poi_get (i, &poi))
    poi.primaryType = type, poi_put (i, &poi);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_POIs_hasDescription (JNIEnv *env, jobject self, jint i)
{
  POIRecord poi;

  (void)env, (void)self;
  return poi_get (i, &poi) && poi.description[0] != '\0';
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_POIs_getDescription (JNIEnv *env, jobject self, jint i)
{
  POIRecord poi;

  (void)self;
  return gl_jstr (env, poi_get (i, &poi) ? poi.description : "");
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_POIs_setDescription (JNIEnv *env, jobject self, jint i, jstring text)
{
  POIRecord poi;

  (void)self;
  if (!poi_get (i, &poi))
    return;
  gl_utf8_buf (env, text, poi.description, sizeof poi.description);
  poi_put (i, &poi);
}

/* What is said and listed for a POI: its description, else its trigger type (or primary type). */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_POIs_getSpeakingDescription (JNIEnv *env, jobject self, jint i)
{
  POIRecord poi;

  (void)self;
  if (!poi_get (i, &poi))
    return gl_jstr (env, "");
  if (poi.description[0] != '\0')
    return gl_jstr (env, poi.description);
  return gl_jstr (env, poi.triggerType != 0 ? NAME (triggerNames, poi.triggerType) : NAME (primaryNames, poi.primaryType));
}

/* The description with the track and trigger type, when the POI has a description; else empty. */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_POIs_getLongDescription (JNIEnv *env, jobject self, jint i)
{
  POIRecord poi;
  TrackRecord track;

  (void)self;
  if (!poi_get (i, &poi) || poi.description[0] == '\0')
    return gl_jstr (env, "");
  if (!laps_get_track (laps_instance (), poi.trackIndex, &track))
    track.name[0] = '\0';
  track.name[sizeof track.name - 1] = '\0';
  return gl_jstrf (env, "%s (%s%s%s)", poi.description, NAME (triggerNames, poi.triggerType), track.name[0] ? ", " : "", track.name);
}

#define POI_INT_FIELD(Get, Set, field)                                                                        \
  JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_POIs_##Get (JNIEnv *env, jobject self, jint i)     \
  {                                                                                                           \
    POIRecord poi;                                                                                            \
    (void)env, (void)self;                                                                                    \
    return poi_get (i, &poi) ? poi.field : 0;                                                                 \
  }                                                                                                           \
  JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_POIs_##Set (JNIEnv *env, jobject self, jint i, jint v) \
  {                                                                                                           \
    POIRecord poi;                                                                                            \
    (void)env, (void)self;                                                                                    \
    if (poi_get (i, &poi))                                                                                    \
      poi.field = v, poi_put (i, &poi);                                                                       \
  }

POI_INT_FIELD (getDisplayDirection10, setDisplayDirection10, displayDirection10)
POI_INT_FIELD (getDisplayLevel, setDisplayLevel, level)
POI_INT_FIELD (getDisplayPosition, setDisplayPosition, poiPosition)
POI_INT_FIELD (getPOIDetection, setPOIDetection, detection)

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_POIs_isUserDefined (JNIEnv *env, jobject self, jint i)
{
  POIRecord poi;

  (void)env, (void)self;
  return poi_get (i, &poi) && poi.isUserDefined;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_POIs_deletePOI (JNIEnv *env, jobject self, jint i)
{
  (void)env, (void)self;
  if (store_delete (table (), i) != 0)
    return;
  store_checkpoint (table ());
  if (navigationPOI != NO_POI && navigationPOI > i)
    navigationPOI--;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Fixes_getNavigationPOI (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return navigationPOI;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Fixes_setNavigationPOI (JNIEnv *env, jobject self, jlong i)
{
  (void)env, (void)self;
  navigationPOI = i >= 0 && i < store_count (table ()) ? (int)i : NO_POI;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_POIs_deletePOIsForTrack (JNIEnv *env, jobject self, jint track)
{
  POIRecord poi;
  int i;

  (void)env, (void)self;
  for (i = store_count (table ()) - 1; i >= 0; i--)
    if (poi_get (i, &poi) && poi.trackIndex == track && store_delete (table (), i) == 0 && navigationPOI != NO_POI && navigationPOI >= i)
      navigationPOI = navigationPOI == i ? NO_POI : navigationPOI - 1;
  store_checkpoint (table ());
}

/* ---- new POIs ---- */

/* A trigger (or a POI when the track is 0, the set of single POIs) at the live position; NO_POI without a fix. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_POIs_setManualTriggerOrPOI (JNIEnv *env, jobject self, jint track)
{
  GPSCoordinate pos;

  (void)env, (void)self;
  if (!current_position (&pos))
    return NO_POI;
  return add_poi (track, &pos, track == 0 ? 2 : 1, 0, 0);
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_POIs_setManualTriggerOrPOIAtGPSCoord (JNIEnv *env, jobject self, jint track, jobject jpos, jshort mode)
{
  GPSCoordinate pos = { 0, 0 };

  (void)self, (void)mode;
  coord_from_java (env, jpos, &pos);
  return add_poi (track, &pos, track == 0 ? 2 : 1, 0, 0);
}

/* A waypoint of a track at the live position. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_POIs_setManualWaypoint (JNIEnv *env, jobject self, jint track)
{
  GPSCoordinate pos;

  (void)env, (void)self;
  if (!current_position (&pos))
    return NO_POI;
  return add_poi (track, &pos, 1, 7, 0);
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_POIs_setManualWaypointAtGPSCoord (JNIEnv *env, jobject self, jint track, jobject jpos)
{
  GPSCoordinate pos = { 0, 0 };

  (void)self;
  coord_from_java (env, jpos, &pos);
  return add_poi (track, &pos, 1, 7, 0);
}

/* The start and finish trigger of a track whose laps start and stop at one line, facing dir10. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_POIs_setStopGoTriggerAtGPSCoord (JNIEnv *env, jobject self, jint track, jobject jpos, jint dir10)
{
  GPSCoordinate pos = { 0, 0 };

  (void)self;
  coord_from_java (env, jpos, &pos);
  return add_poi (track, &pos, 1, 1, dir10);
}

/* An autocross start (3, or 5 standing) or finish (2) trigger; timerType is kept as its direction. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_POIs_setAutocrossTriggerAtGPSCoord (JNIEnv *env, jobject self, jint track, jobject jpos, jint type, jint timerType)
{
  GPSCoordinate pos = { 0, 0 };
  int i;
  POIRecord poi;

  (void)self;
  coord_from_java (env, jpos, &pos);
  i = add_poi (track, &pos, 1, type, 0);
  if (i != NO_POI && poi_get (i, &poi))
    poi.timerType = timerType, poi_put (i, &poi);
  return i;
}

/* True when a POI may be made at pos; a POI closer than 20 m is a duplicate: its index goes to the listener. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_POIs_checkPOIDuplicateForGPSCoord (JNIEnv *env, jobject self, jobject jpos, jobject listener)
{
  GPSCoordinate pos = { 0, 0 };
  POIRecord poi;
  int i;

  (void)self;
  coord_from_java (env, jpos, &pos);
  for (i = 0; i < store_count (table ()); i++)
    if (poi_get (i, &poi) && geo_distance10 (&pos, &poi.pos) < DUPLICATE_DISTANCE10)
      {
        if (listener != NULL)
          ie_call_listener (env, listener, "onResult", "(I)V", (jint)i);
        return JNI_FALSE;
      }
  return JNI_TRUE;
}

/* ---- tracks ---- */

static int count_type (int track, int type)
{
  POIRecord poi;
  int i, n = 0;

  for (i = 0; i < store_count (table ()); i++)
    if (poi_get (i, &poi) && poi.trackIndex == track && poi.triggerType == type)
      n++;
  return n;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_POIs_getNumIntermediatesForTrack (JNIEnv *env, jobject self, jint track)
{
  (void)env, (void)self;
  return count_type (track, 4);
}

/* Checks the triggers of a track: 3 (error) a start without a finish or a finish without a start, 2 (warning)
   splits without any start and finish, 1 (notice) more than one start/finish line; 0x1000 more than 8 splits. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_POIs_validationForTrack (JNIEnv *env, jobject self, jint track)
{
  int both = count_type (track, 1), finish = count_type (track, 2), start = count_type (track, 3) + count_type (track, 5);
  int splits = count_type (track, 4), v = 0;

  (void)env, (void)self;
  if ((start > 0) != (finish > 0))
    v = 3;
  else if (both == 0 && start == 0 && splits > 0)
    v = 2;
  else if (both > 1 || start > 1 || finish > 1)
    v = 1;
  if (splits > MAX_INTERMEDIATES)
    v |= 0x1000;
  return v;
}

/* The track whose POI is nearest to the live position, within 5 km; LAPS_NO_TRACK when none is. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_POIs_getNearbyTrack (JNIEnv *env, jobject self)
{
  GPSCoordinate pos;
  POIRecord poi;
  double best = NEARBY_DISTANCE10;
  int i, track = LAPS_NO_TRACK;

  (void)env, (void)self;
  if (!current_position (&pos))
    return LAPS_NO_TRACK;
  for (i = 0; i < store_count (table ()); i++)
    if (poi_get (i, &poi) && poi.trackIndex > 0 && poi.trackIndex != LAPS_NO_TRACK && geo_distance10 (&pos, &poi.pos) < best)
      best = geo_distance10 (&pos, &poi.pos), track = poi.trackIndex;
  return track;
}

/* An alert on track (trigger 8) is on the track when it belongs to a real track. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_POIs_isAlertOnTrack (JNIEnv *env, jobject self, jint i)
{
  POIRecord poi;

  (void)env, (void)self;
  return poi_get (i, &poi) && poi.triggerType == 8 && poi.trackIndex > 0 && poi.trackIndex <= laps_num_real_tracks (laps_instance ());
}

/* ---- areas ---- */

/* The POIs inside the box of the two corners widened by radius metres; their indexes stay for getPOIIndexesInArea. */
JNIEXPORT jobjectArray JNICALL Java_com_obrivik_gpslibrary_model_POIs_getPOIsInArea (JNIEnv *env, jobject self, jobject a, jobject b, jdouble radius)
{
  GPSCoordinate p = { 0, 0 }, q = { 0, 0 }, lo, hi;
  double dLat = radius / 111320.0, dLon;
  jclass cls = gl_class (env, "com/obrivik/gpslibrary/model/POIs$GPSPOIType");
  jobjectArray out;
  POIRecord poi;
  int i, n = store_count (table ());

  (void)self;
  coord_from_java (env, a, &p);
  coord_from_java (env, b, &q);
  dLon = dLat / fmax (cos ((p.latitude + q.latitude) / 2 * M_PI / 180.0), 0.01);
  lo.latitude = fmin (p.latitude, q.latitude) - dLat, hi.latitude = fmax (p.latitude, q.latitude) + dLat;
  lo.longitude = fmin (p.longitude, q.longitude) - dLon, hi.longitude = fmax (p.longitude, q.longitude) + dLon;
  free (areaIndexes);
  areaIndexes = n > 0 ? malloc ((size_t)n * sizeof *areaIndexes) : NULL;
  areaCount = 0;
  for (i = 0; i < n && areaIndexes != NULL; i++)
    if (poi_get (i, &poi) && poi.pos.latitude >= lo.latitude && poi.pos.latitude <= hi.latitude
        && poi.pos.longitude >= lo.longitude && poi.pos.longitude <= hi.longitude)
      areaIndexes[areaCount++] = i;
  if (cls == NULL || (out = (*env)->NewObjectArray (env, areaCount, cls, NULL)) == NULL)
    return NULL;
  for (i = 0; i < areaCount; i++)
    if (poi_get (areaIndexes[i], &poi))
      {
        jobject o = poi_to_java (env, &poi);

        (*env)->SetObjectArrayElement (env, out, i, o);
        (*env)->DeleteLocalRef (env, o);
      }
  return out;
}

JNIEXPORT jintArray JNICALL Java_com_obrivik_gpslibrary_model_POIs_getPOIIndexesInArea (JNIEnv *env, jobject self)
{
  jintArray out = (*env)->NewIntArray (env, areaCount);
  int i;

  (void)self;
  for (i = 0; out != NULL && i < areaCount; i++)
    {
      jint v = areaIndexes[i];

      (*env)->SetIntArrayRegion (env, out, i, 1, &v);
    }
  return out;
}

jobject pois_poi_to_java (JNIEnv *env, const POIRecord *poi)
{
  return poi_to_java (env, poi);
}
