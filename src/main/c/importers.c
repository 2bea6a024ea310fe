/* Importers of GPSLibrary: GPX, NMEA and VBO logs, XML lap files (.hlptrl/.hlptrz) and POI sets (.hpoil/.hpoiz). */
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "gpslib.h"
#include "importexport.h"
#include "nmea.h"
#include "pois.h"
#include "prefs.h"
#include "vehicles.h"

enum { IMPORT_GPX = 1, IMPORT_NMEA, IMPORT_VBO, IMPORT_XML, IMPORT_POISET };

typedef struct {
  int kind;
} Importer;

static const char *const gpxExts[] = { "gpx", NULL };
static const char *const nmeaExts[] = { "nmea", "nma", NULL };
static const char *const vboExts[] = { "vbo", NULL };
static const char *const xmlExts[] = { "hlptrl", "hlptrz", "hvehl", "hvehz", NULL };

static jlong new_importer (int kind)
{
  Importer *imp = malloc (sizeof *imp);

  if (imp != NULL)
    imp->kind = kind;
  return GL_HANDLE (imp);
}

static jboolean free_importer (JNIEnv *env, jobject self)
{
  Importer *imp = GL_PEER (env, self, Importer);

  if (imp == NULL)
    return JNI_FALSE;
  gl_set_peer (env, self, 0);
  free (imp);
  return JNI_TRUE;
}

/* A growing list of recorded fixes. */
typedef struct {
  GPSRecord *r;
  int n, cap;
} Records;

static GPSRecord *records_add (Records *list)
{
  if (list->n == list->cap)
    {
      GPSRecord *bigger = realloc (list->r, (size_t)(list->cap = list->cap ? list->cap * 2 : 256) * sizeof *bigger);

      if (bigger == NULL)
        return NULL;
      list->r = bigger;
    }
  record_reset (&list->r[list->n]);
  return &list->r[list->n++];
}

/* Adds the fixes gathered as one lap of the file; false when there were none. */
static bool add_log_lap (Records *list, const char *path)
{
  LapRecord lap;
  int index = -1;

  if (list->n > 0)
    {
      ie_new_lap (&lap, path);
      index = ie_add_lap (&lap, list->r, list->n);
    }
  list->n = 0;
  return index >= 0;
}

/* ---- GPX ---- */

/* "2024-05-01T12:34:56.78Z" (or with an offset "+02:00") into palm UTC seconds and hundredths. */
static bool parse_iso_time (const char *s, int64_t *seconds, int16_t *hundredths)
{
  int y, mo, d, h, mi, consumed = 0;
  double sec;
  const char *z;
  int64_t t;

  if (sscanf (s, "%d-%d-%dT%d:%d:%lf%n", &y, &mo, &d, &h, &mi, &sec, &consumed) < 6)
    return false;
  t = nmea_palm_seconds (y, mo, d, (h * 3600LL + mi * 60LL) * 100 + (int64_t)llround (sec * 100.0));
  z = s + consumed;
  if ((*z == '+' || *z == '-') && strlen (z) >= 6)
    {
      int oh = atoi (z + 1), om = atoi (z + 4);

      t -= (*z == '+' ? 1 : -1) * (oh * 3600LL + om * 60LL);
    }
  *seconds = t;
  *hundredths = (int16_t)(llround (sec * 100.0) % 100);
  return true;
}

/* The text of child element <name> inside [s, end), or NULL. */
static const char *child (const char *s, const char *end, const char *name)
{
  char open[32];
  const char *p;

  snprintf (open, sizeof open, "<%s>", name);
  p = strstr (s, open);
  return p != NULL && p < end ? p + strlen (open) : NULL;
}

static void parse_gpx_points (const char *s, const char *end, Records *list)
{
  const char *p = s;

  while ((p = strstr (p, "<trkpt")) != NULL && p < end)
    {
      const char *close = strstr (p, "</trkpt>"), *self = strstr (p, "/>"), *gt = strchr (p, '>'), *v;
      const char *stop;
      char buf[64];
      GPSRecord *r;
      GPSFix *g;

      if (gt == NULL)
        break;
      stop = (self != NULL && self < gt + 1) ? gt : (close != NULL ? close : gt);
      r = records_add (list);
      if (r == NULL)
        break;
      g = &r->gpsFix;
      if (ie_xml_attr (p, "lat", buf, sizeof buf))
        g->pos.latitude = atof (buf);
      if (ie_xml_attr (p, "lon", buf, sizeof buf))
        g->pos.longitude = atof (buf);
      g->positioning = 2;
      if ((v = child (gt, stop, "ele")) != NULL)
        g->height10 = (int32_t)lround (atof (v) * 10.0);
      if ((v = child (gt, stop, "time")) != NULL)
        parse_iso_time (v, &g->recSeconds, &g->recHundredsSeconds);
      if ((v = child (gt, stop, "speed")) != NULL)
        g->gpsSpeed10 = (int32_t)lround (atof (v) * 36.0);
      else
        g->gpsSpeed10 = -1;
      if ((v = child (gt, stop, "course")) != NULL)
        g->direction10 = (int32_t)lround (atof (v) * 10.0);
      else
        g->direction10 = -1;
      if ((v = child (gt, stop, "sat")) != NULL)
        g->satellites = (int16_t)atoi (v);
      if ((v = child (gt, stop, "hdop")) != NULL)
        g->HDOP100 = (int32_t)lround (atof (v) * 100.0);
      p = stop;
    }
}

/* Speed and course of the points that lack them, from the point before (the first: the one after). */
static void fill_motion (Records *list)
{
  int i;

  for (i = 0; i < list->n; i++)
    {
      GPSFix *g = &list->r[i].gpsFix;
      const GPSFix *a = &list->r[i > 0 ? i - 1 : 0].gpsFix, *b = &list->r[i > 0 ? i : (list->n > 1 ? 1 : 0)].gpsFix;
      int64_t dt100 = (b->recSeconds - a->recSeconds) * 100 + b->recHundredsSeconds - a->recHundredsSeconds;

      if (g->gpsSpeed10 < 0)
        g->gpsSpeed10 = dt100 > 0 ? (int32_t)lround (geo_distance10 (&a->pos, &b->pos) / (double)dt100 * 360.0) : 0;
      if (g->direction10 < 0)
        g->direction10 = a != b ? (int32_t)lround (geo_course10 (&a->pos, &b->pos)) : 0;
    }
}

/* One lap per <trk> (or one of all the file's points when it has none). */
static int import_gpx (const char *text, const char *path)
{
  Records list = { NULL, 0, 0 };
  const char *p = text, *end;
  int laps = 0;

  while ((p = strstr (p, "<trk")) != NULL)
    {
      if (p[4] != '>' && p[4] != ' ')
        {
          p += 4;
          continue;
        }
      end = strstr (p, "</trk>");
      if (end == NULL)
        end = p + strlen (p);
      parse_gpx_points (p, end, &list);
      fill_motion (&list);
      laps += add_log_lap (&list, path);
      p = end;
    }
  if (laps == 0)
    {
      parse_gpx_points (text, text + strlen (text), &list);
      fill_motion (&list);
      laps += add_log_lap (&list, path);
    }
  free (list.r);
  return laps;
}

/* ---- NMEA ---- */

static int import_nmea (char *text, const char *path)
{
  Records list = { NULL, 0, 0 };
  NMEAParserState *p = malloc (sizeof *p);
  char *line, *save = NULL;
  int laps;

  if (p == NULL)
    return 0;
  nmea_init (p, 0);
  for (line = strtok_r (text, "\r\n", &save); line != NULL; line = strtok_r (NULL, "\r\n", &save))
    if ((nmea_sentence (p, line) & NMEA_FIX_COMPLETE) && p->lastComplete.positioning != 0)
      {
        GPSRecord *r = records_add (&list);

        if (r != NULL)
          r->gpsFix = p->lastComplete;
      }
  if (!p->epochCompleted && p->epochTime >= 0 && p->current.positioning != 0)
    {
      GPSRecord *r = records_add (&list);

      if (r != NULL)
        r->gpsFix = p->current;
    }
  free (p);
  laps = add_log_lap (&list, path);
  free (list.r);
  return laps;
}

/* ---- VBO ---- */

static int import_vbo (char *text, const char *path)
{
  enum { SATS, TIME, LAT, LON, VELOCITY, HEADING, HEIGHT, NCOLS };
  static const char *const names[NCOLS] = { "sats", "time", "lat", "long", "velocity", "heading", "height" };
  int col[NCOLS], year = 0, month = 0, day = 0, section = 0, i, laps;
  int64_t lastTime = -1, dayOffset = 0;
  Records list = { NULL, 0, 0 };
  char *line, *save = NULL;

  for (i = 0; i < NCOLS; i++)
    col[i] = -1;
  for (line = strtok_r (text, "\r\n", &save); line != NULL; line = strtok_r (NULL, "\r\n", &save))
    {
      if (strncmp (line, "File created on ", 16) == 0)
        sscanf (line + 16, "%d/%d/%d", &day, &month, &year);
      if (line[0] == '[')
        {
          section = strncmp (line, "[column names]", 14) == 0 ? 1 : strncmp (line, "[data]", 6) == 0 ? 2 : 0;
          continue;
        }
      if (section == 1)
        {
          char *name, *s2 = NULL;
          int c = 0;

          for (name = strtok_r (line, " \t", &s2); name != NULL; name = strtok_r (NULL, " \t", &s2), c++)
            for (i = 0; i < NCOLS; i++)
              if (strcmp (name, names[i]) == 0)
                col[i] = c;
          section = 0;
        }
      else if (section == 2 && col[LAT] >= 0 && col[LON] >= 0)
        {
          char *v[64], *s2 = NULL, *tok;
          int n = 0;
          GPSRecord *r;
          GPSFix *g;
          int64_t tod;

          for (tok = strtok_r (line, " \t", &s2); tok != NULL && n < 64; tok = strtok_r (NULL, " \t", &s2))
            v[n++] = tok;
          if (n <= col[LAT] || n <= col[LON] || (r = records_add (&list)) == NULL)
            continue;
          g = &r->gpsFix;
          g->pos.latitude = atof (v[col[LAT]]) / 60.0;
          g->pos.longitude = -atof (v[col[LON]]) / 60.0;
          g->positioning = 2;
          if (col[SATS] >= 0 && col[SATS] < n)
            g->satellites = (int16_t)atoi (v[col[SATS]]);
          if (col[VELOCITY] >= 0 && col[VELOCITY] < n)
            g->gpsSpeed10 = (int32_t)lround (atof (v[col[VELOCITY]]) * 10.0);
          if (col[HEADING] >= 0 && col[HEADING] < n)
            g->direction10 = (int32_t)lround (atof (v[col[HEADING]]) * 10.0);
          if (col[HEIGHT] >= 0 && col[HEIGHT] < n)
            g->height10 = (int32_t)lround (atof (v[col[HEIGHT]]) * 10.0);
          if (col[TIME] >= 0 && col[TIME] < n)
            {
              if (year == 0)
                {
                  time_t now = time (NULL);
                  struct tm tm;

                  gmtime_r (&now, &tm);
                  year = tm.tm_year + 1900, month = tm.tm_mon + 1, day = tm.tm_mday;
                }
              tod = (int64_t)llround (atof (v[col[TIME]]) * 100.0);
              tod = (tod / 1000000) * 360000 + (tod / 10000 % 100) * 6000 + tod % 10000;
              if (lastTime >= 0 && tod < lastTime)
                dayOffset += 86400;
              lastTime = tod;
              g->recSeconds = nmea_palm_seconds (year, month, day, tod) + dayOffset;
              g->recHundredsSeconds = (int16_t)(tod % 100);
            }
        }
    }
  laps = add_log_lap (&list, path);
  free (list.r);
  return laps;
}

/* ---- LogFileImporter (GPX, NMEA, VBO) ---- */

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_GPXImporter_createPeer (JNIEnv *env, jclass cls)
{
  (void)env, (void)cls;
  return new_importer (IMPORT_GPX);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_GPXImporter_finalizePeer (JNIEnv *env, jobject self)
{
  return free_importer (env, self);
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_NMEAImporter_createPeer (JNIEnv *env, jclass cls)
{
  (void)env, (void)cls;
  return new_importer (IMPORT_NMEA);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_NMEAImporter_finalizePeer (JNIEnv *env, jobject self)
{
  return free_importer (env, self);
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_VBOImporter_createPeer (JNIEnv *env, jclass cls)
{
  (void)env, (void)cls;
  return new_importer (IMPORT_VBO);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_VBOImporter_finalizePeer (JNIEnv *env, jobject self)
{
  return free_importer (env, self);
}

static jboolean can_import (JNIEnv *env, jstring path, const char *const *exts)
{
  char p[512];

  return ie_has_extension (gl_utf8_buf (env, path, p, sizeof p), exts);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_GPXImporter_canImport (JNIEnv *env, jobject self, jstring path)
{
  (void)self;
  return can_import (env, path, gpxExts);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_NMEAImporter_canImport (JNIEnv *env, jobject self, jstring path)
{
  (void)self;
  return can_import (env, path, nmeaExts);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_VBOImporter_canImport (JNIEnv *env, jobject self, jstring path)
{
  (void)self;
  return can_import (env, path, vboExts);
}

/* Reads the log into laps with their recordings (one lap per GPX track, one per NMEA or VBO file) and
   tells the listener whether any lap came of it. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_LogFileImporter_importFile (JNIEnv *env, jobject self, jstring jpath, jobject listener)
{
  Importer *imp = GL_PEER (env, self, Importer);
  char *path = gl_utf8 (env, jpath), *text = ie_read_file (path, NULL);
  int laps = 0;

  if (imp != NULL && text != NULL)
    switch (imp->kind)
      {
      case IMPORT_GPX: laps = import_gpx (text, path); break;
      case IMPORT_NMEA: laps = import_nmea (text, path); break;
      case IMPORT_VBO: laps = import_vbo (text, path); break;
      }
  gl_trace (25, 1, "LogFileImporter::importFile (%s): %d laps", path != NULL ? path : "", laps);
  free (text);
  free (path);
  ie_call_listener (env, listener, "onCompletion", "(Z)V", (jboolean)(laps > 0));
}

/* ---- XML lap files ---- */

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_LapTimerXMLImporter_createPeer (JNIEnv *env, jclass cls)
{
  (void)env, (void)cls;
  return new_importer (IMPORT_XML);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_LapTimerXMLImporter_finalizePeer (JNIEnv *env, jobject self)
{
  return free_importer (env, self);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_LapTimerXMLImporter_canImport (JNIEnv *env, jobject self, jstring path)
{
  (void)self;
  return can_import (env, path, xmlExts);
}

static int64_t attr_int (const char *tag, const char *name)
{
  char buf[32];

  return ie_xml_attr (tag, name, buf, sizeof buf) ? strtoll (buf, NULL, 10) : 0;
}

static double attr_double (const char *tag, const char *name)
{
  char buf[40];

  return ie_xml_attr (tag, name, buf, sizeof buf) ? atof (buf) : 0.0;
}

/* <vehicle .../> (as Vehicles.exportLapTimerVehicleDB writes it): a new vehicle. */
static void import_vehicle (const char *tag)
{
  struct Vehicles *v = vehicles_instance ();
  VehicleRecord rec;

  if (v == NULL || v->vehicles == NULL)
    return;
  vehicle_from_xml (tag, &rec);
  store_append (v->vehicles, &rec, sizeof rec);
  store_checkpoint (v->vehicles);
}

/* Reads the laps of the file (written by ImportExport.Export format 3): each <lap> with its track,
   intermediates and recorded <fix>es. Returns the index of the first lap added, LAPS_NO_LAP when none was. */
static int import_xml (const char *text, bool overwriteTracks, bool selectNewTracks)
{
  struct Laps *laps = laps_instance ();
  const char *p = text;
  int first = LAPS_NO_LAP, index, tracksBefore = laps != NULL ? store_count (laps->tracks) : 0, newTrack = 0;

  while (laps != NULL && (p = strchr (p, '<')) != NULL)
    {
      if (strncmp (p, "<vehicle ", 9) == 0)
        import_vehicle (p);
      else if (strncmp (p, "<lap ", 5) == 0)
        {
          const char *end = strstr (p, "</lap>"), *q;
          Records list = { NULL, 0, 0 };
          LapRecord lap;
          char track[64];

          if (end == NULL)
            end = p + strlen (p);
          memset (&lap, 0, sizeof lap);
          lap.dateAndTimeInSeconds = attr_int (p, "date");
          lap.lapTime100 = attr_int (p, "lapTime100");
          lap.overallDistance10 = attr_int (p, "distance10");
          lap.vehicleIndex = (int16_t)attr_int (p, "vehicle");
          lap.lapRecordingType = (int16_t)attr_int (p, "recordingType");
          lap.tags = (int32_t)attr_int (p, "tags");
          lap.ambientTemperature10 = (int16_t)attr_int (p, "ambientTemperature10");
          lap.ambientPressure1000 = (int32_t)attr_int (p, "ambientPressure1000");
          lap.relativeHumidity100 = (int16_t)attr_int (p, "humidity100");
          lap.weatherCondition = (int16_t)attr_int (p, "weather");
          lap.locked = attr_int (p, "locked") != 0;
          ie_xml_attr (p, "note", lap.note, sizeof lap.note);
          lap.trackIndex = LAPS_NO_TRACK;
          if (ie_xml_attr (p, "track", track, sizeof track) && track[0] != '\0')
            {
              int t = ie_track_named (track, (int32_t)attr_int (p, "trackID"), (int32_t)attr_int (p, "certificate"), overwriteTracks);

              if (t > 0)
                lap.trackIndex = (int16_t)t;
              if (t >= tracksBefore)
                newTrack = t;
            }
          for (q = strstr (p, "<intermediate "); q != NULL && q < end && lap.intermediateTimes.numIntermediates < 8;
               q = strstr (q + 1, "<intermediate "))
            {
              int k = lap.intermediateTimes.numIntermediates++;

              lap.intermediateTimes.intermediateTime100[k] = attr_int (q, "time100");
              lap.intermediateTimes.distanceFromStart10[k] = attr_int (q, "distance10");
            }
          for (q = strstr (p, "<fix "); q != NULL && q < end; q = strstr (q + 1, "<fix "))
            {
              GPSRecord *r = records_add (&list);
              GPSFix *g;

              if (r == NULL)
                break;
              g = &r->gpsFix;
              g->recSeconds = attr_int (q, "s");
              g->recHundredsSeconds = (int16_t)attr_int (q, "hs");
              g->pos.latitude = attr_double (q, "lat");
              g->pos.longitude = attr_double (q, "lon");
              g->gpsSpeed10 = (int32_t)attr_int (q, "speed10");
              g->height10 = (int32_t)attr_int (q, "height10");
              g->direction10 = (int32_t)attr_int (q, "direction10");
              g->satellites = (int16_t)attr_int (q, "satellites");
              g->HDOP100 = (int32_t)attr_int (q, "hdop100");
              g->positioning = (int32_t)attr_int (q, "positioning");
              r->accelerationFix.lateralAcceleration100 = (int16_t)attr_int (q, "lateral100");
              r->accelerationFix.linealAcceleration100 = (int16_t)attr_int (q, "lineal100");
            }
          index = ie_add_lap (&lap, list.r, list.n);
          if (index >= 0 && first == LAPS_NO_LAP)
            first = index;
          free (list.r);
          p = end;
          continue;
        }
      p++;
    }
  if (selectNewTracks && newTrack > 0)
    prefs_set_int ("currentTrack", newTrack);
  return first;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_LapTimerXMLImporter_importFile (JNIEnv *env, jobject self, jstring jpath, jboolean overwriteTracks,
                                                                                      jboolean selectNewTracks, jobject listener)
{
  char *path = gl_utf8 (env, jpath), *text = ie_read_file (path, NULL);
  int first = LAPS_NO_LAP;
  bool ok = text != NULL && strstr (text, "<laptimes") != NULL;

  (void)self;
  if (ok)
    first = import_xml (text, overwriteTracks, selectNewTracks);
  free (text);
  free (path);
  /* the listener gets the first lap added (0xFFFF: none), which a challenge's import makes its reference */
  ie_call_listener (env, listener, "onCompletion", "(ZI)V", (jboolean)ok, (jint)first);
}

/* ---- POI sets ---- */

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_POISetImporter_createPeer (JNIEnv *env, jclass cls)
{
  (void)env, (void)cls;
  return new_importer (IMPORT_POISET);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_POISetImporter_finalizePeer (JNIEnv *env, jobject self)
{
  return free_importer (env, self);
}

/* Reads a POI set (ImportExport's ie_write_poi_set format) into the POIs of its track (made when missing);
   without keepCurrentData the track's POIs are replaced. The listener gets the track index (255 on failure). */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_POISetImporter_importFile (JNIEnv *env, jobject self, jstring jpath, jboolean keepCurrentData,
                                                                                 jobject listener)
{
  struct POIs *pois = pois_instance ();
  char *path = gl_utf8 (env, jpath), *text = ie_read_file (path, NULL), name[64];
  const char *tag = text != NULL ? strstr (text, "<track ") : NULL, *p;
  int track = 0, added = 0, i;

  (void)self;
  if (pois != NULL && pois->pois != NULL && text != NULL && strstr (text, "<poiset") != NULL && tag != NULL
      && ie_xml_attr (tag, "name", name, sizeof name))
    track = ie_track_named (name, (int32_t)attr_int (tag, "trackID"), (int32_t)attr_int (tag, "certificate"), true);
  if (track > 0)
    {
      POIRecord poi;

      if (!keepCurrentData)
        for (i = store_count (pois->pois) - 1; i >= 0; i--)
          if (store_get (pois->pois, i, &poi, sizeof poi) >= 0 && poi.trackIndex == track)
            store_delete (pois->pois, i);
      for (p = strstr (text, "<poi "); p != NULL; p = strstr (p + 1, "<poi "))
        {
          memset (&poi, 0, sizeof poi);
          poi.trackIndex = track;
          poi.pos.latitude = attr_double (p, "lat");
          poi.pos.longitude = attr_double (p, "lon");
          poi.level = (int32_t)attr_int (p, "level");
          poi.direction1 = (int32_t)attr_int (p, "direction1");
          poi.poiPosition = (int32_t)attr_int (p, "position");
          poi.triggerType = (int32_t)attr_int (p, "triggerType");
          poi.timerType = (int32_t)attr_int (p, "timerType");
          poi.primaryType = (int32_t)attr_int (p, "primaryType");
          poi.detection = (int32_t)attr_int (p, "detection");
          poi.displayDirection10 = (int32_t)attr_int (p, "displayDirection10");
          poi.isUserDefined = attr_int (p, "userDefined") != 0;
          ie_xml_attr (p, "description", poi.description, sizeof poi.description);
          if (store_append (pois->pois, &poi, sizeof poi) >= 0)
            added++;
        }
      store_checkpoint (pois->pois);
      if ((p = strstr (text, "<pozyx ")) != NULL) /* the set of an indoor site */
        pozyx_import_site (track, name, p);
    }
  gl_trace (25, 1, "POISetImporter::importFile (%s): track %d, %d POIs", path != NULL ? path : "", track, added);
  free (text);
  free (path);
  ie_call_listener (env, listener, "onCompletion", "(ZI)V", (jboolean)(track > 0), (jint)(track > 0 ? track : LAPS_NO_TRACK));
}
