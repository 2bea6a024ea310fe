/* ImportExport of GPSLibrary: exports of laps and recorded fixes as CSV, KML, XML lap file, VBO, NMEA and GPX. */
#include <math.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <zlib.h>
#include "gpslib.h"
#include "importexport.h"
#include "pois.h"
#include "prefs.h"
#include "vehicles.h"

#define ALL_LAPS 0xFFFF
#define ALL_TRACKS 0xFF

static StoreTable *records_table;

StoreTable *ie_records (void)
{
  if (records_table == NULL)
    records_table = store_open ("GPSRecords", sizeof (GPSRecord));
  return records_table;
}

/* ---- shared helpers ---- */

bool ie_tmp_path (JNIEnv *env, const char *name, char *buf, size_t size)
{
  jclass palm = gl_class (env, "com/obrivik/gpslibrary/palmos/PoorMansPalmOS");
  jmethodID mid = palm != NULL ? (*env)->GetStaticMethodID (env, palm, "DmDesktopTmpDir", "()Ljava/lang/String;") : NULL;
  jstring dir = mid != NULL ? (jstring)(*env)->CallStaticObjectMethod (env, palm, mid) : NULL;
  char d[512];

  if (gl_check_exception (env) || dir == NULL)
    return false;
  gl_utf8_buf (env, dir, d, sizeof d);
  (*env)->DeleteLocalRef (env, dir);
  gl_mkdirs (d);
  snprintf (buf, size, "%s/%s", d, name);
  return true;
}

char *ie_read_file (const char *path, size_t *len)
{
  gzFile f = path != NULL ? gzopen (path, "rb") : NULL;
  size_t size = 0, cap = 65536;
  char *text;
  int n;

  if (f == NULL)
    return NULL;
  text = malloc (cap + 1);
  while (text != NULL && (n = gzread (f, text + size, (unsigned)(cap - size))) > 0)
    {
      size += (size_t)n;
      if (size == cap)
        {
          char *bigger = realloc (text, cap * 2 + 1);

          if (bigger == NULL)
            free (text);
          text = bigger;
          cap *= 2;
        }
    }
  gzclose (f);
  if (text == NULL)
    return NULL;
  text[size] = '\0';
  if (len != NULL)
    *len = size;
  return text;
}

bool ie_has_extension (const char *path, const char *const *exts)
{
  const char *dot;

  if (path == NULL)
    return false;
  dot = strrchr (path, '.');
  dot = dot != NULL ? dot + 1 : path;
  for (; *exts != NULL; exts++)
    if (strcasecmp (dot, *exts) == 0)
      return true;
  return false;
}

void ie_xml_escape (FILE *f, const char *s)
{
  for (; *s != '\0'; s++)
    switch (*s)
      {
      case '&': fputs ("&amp;", f); break;
      case '<': fputs ("&lt;", f); break;
      case '>': fputs ("&gt;", f); break;
      case '"': fputs ("&quot;", f); break;
      default: fputc (*s, f);
      }
}

bool ie_xml_attr (const char *tag, const char *name, char *buf, size_t size)
{
  size_t n = strlen (name), o = 0;
  const char *end = strchr (tag, '>'), *s = tag, *v;
  char quote;

  while ((s = strstr (s, name)) != NULL && (end == NULL || s < end))
    {
      if ((s[-1] == ' ' || s[-1] == '\t' || s[-1] == '\n') && s[n] == '=' && (s[n + 1] == '"' || s[n + 1] == '\''))
        break;
      s += n;
    }
  if (s == NULL || (end != NULL && s > end))
    return false;
  quote = s[n + 1];
  for (v = s + n + 2; *v != '\0' && *v != quote && o + 1 < size; v++)
    {
      static const char *const ents[][2] = { { "&amp;", "&" }, { "&lt;", "<" }, { "&gt;", ">" }, { "&quot;", "\"" }, { "&apos;", "'" } };
      size_t i;

      if (*v == '&')
        for (i = 0; i < sizeof ents / sizeof ents[0]; i++)
          if (strncmp (v, ents[i][0], strlen (ents[i][0])) == 0)
            {
              buf[o++] = ents[i][1][0];
              v += strlen (ents[i][0]) - 1;
              goto next;
            }
      buf[o++] = *v;
    next:;
    }
  buf[o] = '\0';
  return true;
}

void ie_call_listener (JNIEnv *env, jobject listener, const char *method, const char *sig, ...)
{
  jclass cls;
  jmethodID mid;
  va_list ap;

  if (listener == NULL)
    return;
  cls = (*env)->GetObjectClass (env, listener);
  mid = (*env)->GetMethodID (env, cls, method, sig);
  (*env)->DeleteLocalRef (env, cls);
  if (mid == NULL)
    {
      gl_check_exception (env);
      return;
    }
  va_start (ap, sig);
  (*env)->CallVoidMethodV (env, listener, mid, ap);
  va_end (ap);
  gl_check_exception (env);
}

void ie_new_lap (LapRecord *lap, const char *path)
{
  const char *slash = strrchr (path, '/');

  memset (lap, 0, sizeof *lap);
  lap->trackIndex = LAPS_NO_TRACK;
  lap->vehicleIndex = vehicles_instance () != NULL ? (int16_t)vehicles_current (vehicles_instance ()) : 0;
  lap->hasData = true;
  snprintf (lap->note, sizeof lap->note, "%s", slash != NULL ? slash + 1 : path);
}

int ie_add_lap (LapRecord *lap, GPSRecord *records, int n)
{
  struct Laps *laps = laps_instance ();
  StoreTable *t = ie_records ();
  int64_t distance10 = 0;
  int i, index;

  if (laps == NULL || t == NULL || n < 0)
    return -1;
  for (i = 0; i < n; i++)
    {
      const GPSFix *f = &records[i].gpsFix, *f0 = &records[0].gpsFix;

      if (i > 0)
        distance10 += (int64_t)llround (geo_distance10 (&records[i - 1].gpsFix.pos, &f->pos));
      records[i].distanceFromStart10 = distance10;
      records[i].ticksFromStart100 = (f->recSeconds - f0->recSeconds) * 100 + f->recHundredsSeconds - f0->recHundredsSeconds;
    }
  if (lap->lapTime100 == 0 && n > 0)
    {
      lap->lapTime100 = records[n - 1].ticksFromStart100;
      lap->overallDistance10 = distance10;
      lap->dateAndTimeInSeconds = gl_palm_utc_to_local (records[0].gpsFix.recSeconds);
    }
  lap->hasData = n > 0;
  index = laps_append (laps, lap);
  if (index < 0)
    return -1;
  for (i = 0; i < n; i++)
    {
      records[i].lapIndex = index;
      store_append (t, &records[i], sizeof records[i]);
    }
  store_checkpoint (t);
  return index;
}

int ie_track_named (const char *name, int32_t trackID, int32_t certificate, bool overwrite)
{
  struct Laps *laps = laps_instance ();
  TrackRecord track;
  int i, n;

  if (laps == NULL || name == NULL || name[0] == '\0')
    return 0;
  n = store_count (laps->tracks);
  for (i = 1; i < n; i++)
    if (laps_get_track (laps, i, &track) && strcmp (track.name, name) == 0)
      {
        if (overwrite && (track.trackID != trackID || track.certificate != certificate))
          {
            track.trackID = trackID, track.certificate = certificate;
            store_update (laps->tracks, i, &track, sizeof track);
            store_checkpoint (laps->tracks);
          }
        return i;
      }
  memset (&track, 0, sizeof track);
  snprintf (track.name, sizeof track.name, "%s", name);
  track.trackID = trackID, track.certificate = certificate;
  i = store_append (laps->tracks, &track, sizeof track);
  store_checkpoint (laps->tracks);
  return i;
}

bool ie_write_poi_set (int trackIndex, const char *path)
{
  struct Laps *laps = laps_instance ();
  struct POIs *pois = pois_instance ();
  size_t plen = strlen (path);
  bool zipped = plen > 6 && strcasecmp (path + plen - 6, ".hpoiz") == 0;
  char *text = NULL;
  size_t size = 0;
  FILE *f = open_memstream (&text, &size);
  TrackRecord track;
  POIRecord poi;
  int i;
  bool ok;

  if (f == NULL || pois == NULL || !laps_get_track (laps, trackIndex, &track))
    {
      if (f != NULL)
        fclose (f), free (text);
      return false;
    }
  fputs ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<poiset version=\"1\">\n <track name=\"", f);
  ie_xml_escape (f, track.name);
  fprintf (f, "\" trackID=\"%d\" certificate=\"%d\"/>\n", track.trackID, track.certificate);
  for (i = 0; i < store_count (pois->pois); i++)
    if (store_get (pois->pois, i, &poi, sizeof poi) >= 0 && poi.trackIndex == trackIndex)
      {
        fprintf (f, " <poi lat=\"%.8f\" lon=\"%.8f\" level=\"%d\" direction1=\"%d\" position=\"%d\" triggerType=\"%d\""
                 " timerType=\"%d\" primaryType=\"%d\" detection=\"%d\" displayDirection10=\"%d\" userDefined=\"%d\" description=\"",
                 poi.pos.latitude, poi.pos.longitude, poi.level, poi.direction1, poi.poiPosition, poi.triggerType,
                 poi.timerType, poi.primaryType, poi.detection, poi.displayDirection10, poi.isUserDefined);
        poi.description[sizeof poi.description - 1] = '\0';
        ie_xml_escape (f, poi.description);
        fputs ("\"/>\n", f);
      }
  fputs ("</poiset>\n", f);
  fclose (f);
  if (zipped)
    {
      gzFile z = gzopen (path, "wb");

      ok = z != NULL && gzwrite (z, text, (unsigned)size) == (int)size;
      if (z != NULL)
        ok &= gzclose (z) == Z_OK;
    }
  else
    {
      FILE *out = fopen (path, "w");

      ok = out != NULL && fwrite (text, 1, size, out) == size;
      if (out != NULL)
        ok &= fclose (out) == 0;
    }
  free (text);
  return ok;
}

/* ---- export ---- */

typedef struct {
  int from, to, track;
} Selection;

static bool lap_selected (const Selection *sel, int index, const LapRecord *lap)
{
  if (sel->from != ALL_LAPS && sel->to != ALL_LAPS && (index < sel->from || index > sel->to))
    return false;
  return sel->track == ALL_TRACKS || lap->trackIndex == sel->track;
}

/* The recorded fixes of lap `index` (malloc'd, *n of them; NULL when none). */
static GPSRecord *lap_records (int index, int *n)
{
  StoreTable *t = ie_records ();
  int i, count = t != NULL ? store_count (t) : 0, cap = 0;
  GPSRecord *out = NULL, r;

  *n = 0;
  for (i = 0; i < count; i++)
    if (store_get (t, i, &r, sizeof r) >= 0 && r.lapIndex == index)
      {
        if (*n == cap)
          {
            GPSRecord *bigger = realloc (out, (size_t)(cap = cap ? cap * 2 : 256) * sizeof *out);

            if (bigger == NULL)
              break;
            out = bigger;
          }
        out[(*n)++] = r;
      }
  return out;
}

static void track_name (const LapRecord *lap, char *buf, size_t size)
{
  TrackRecord track;

  if (laps_get_track (laps_instance (), lap->trackIndex, &track))
    snprintf (buf, size, "%s", track.name);
  else
    buf[0] = '\0';
}

/* Palm seconds (local or UTC) into calendar fields. */
static void palm_tm (int64_t seconds, struct tm *tm)
{
  time_t t = (time_t)(seconds - GL_PALM_EPOCH_OFFSET);

  gmtime_r (&t, tm);
}

static void iso_time (const GPSFix *f, char *buf, size_t size)
{
  struct tm tm;

  palm_tm (f->recSeconds, &tm);
  snprintf (buf, size, "%04d-%02d-%02dT%02d:%02d:%02d.%02dZ", tm.tm_year + 1900, tm.tm_mon + 1, tm.tm_mday, tm.tm_hour,
            tm.tm_min, tm.tm_sec, f->recHundredsSeconds);
}

static void write_laps_csv (FILE *f, int index, const LapRecord *lap)
{
  char name[64];
  struct tm tm;

  track_name (lap, name, sizeof name);
  palm_tm (lap->dateAndTimeInSeconds, &tm);
  fprintf (f, "%d,\"%s\",%04d-%02d-%02d,%02d:%02d:%02d,%.2f,%.1f,%d,\"%s\"\n", index + 1, name, tm.tm_year + 1900,
           tm.tm_mon + 1, tm.tm_mday, tm.tm_hour, tm.tm_min, tm.tm_sec, lap->lapTime100 / 100.0, lap->overallDistance10 / 10.0,
           lap->vehicleIndex, lap->note);
}

static void write_records_csv (FILE *f, int index, const GPSRecord *r, int n)
{
  char t[96];
  int i;

  for (i = 0; i < n; i++)
    {
      const GPSFix *g = &r[i].gpsFix;

      iso_time (g, t, sizeof t);
      fprintf (f, "%d,%s,%.8f,%.8f,%.1f,%.1f,%.1f,%d,%.2f,%.2f,%.2f,%.1f,%.2f\n", index + 1, t, g->pos.latitude, g->pos.longitude,
               g->gpsSpeed10 / 10.0, g->height10 / 10.0, g->direction10 / 10.0, g->satellites, g->HDOP100 / 100.0,
               r[i].accelerationFix.lateralAcceleration100 / 100.0, r[i].accelerationFix.linealAcceleration100 / 100.0,
               r[i].distanceFromStart10 / 10.0, r[i].ticksFromStart100 / 100.0);
    }
}

static void write_kml (FILE *f, int index, const LapRecord *lap, const GPSRecord *r, int n)
{
  char name[64];
  int i;

  track_name (lap, name, sizeof name);
  fprintf (f, " <Placemark>\n  <name>Lap %d%s", index + 1, name[0] != '\0' ? " " : "");
  ie_xml_escape (f, name);
  fprintf (f, " %.2f s</name>\n  <styleUrl>#lap</styleUrl>\n  <LineString>\n   <tessellate>1</tessellate>\n   <altitudeMode>clampToGround</altitudeMode>\n   <coordinates>\n", lap->lapTime100 / 100.0);
  for (i = 0; i < n; i++)
    fprintf (f, "    %.8f,%.8f,%.1f\n", r[i].gpsFix.pos.longitude, r[i].gpsFix.pos.latitude, r[i].gpsFix.height10 / 10.0);
  fputs ("   </coordinates>\n  </LineString>\n </Placemark>\n", f);
}

static void write_xml (FILE *f, int index, const LapRecord *lap, const GPSRecord *r, int n)
{
  TrackRecord track;
  int i;

  (void)index;
  fprintf (f, " <lap date=\"%lld\" lapTime100=\"%lld\" distance10=\"%lld\" vehicle=\"%d\" recordingType=\"%d\" tags=\"%d\""
           " ambientTemperature10=\"%d\" ambientPressure1000=\"%d\" humidity100=\"%d\" weather=\"%d\" locked=\"%d\"",
           (long long)lap->dateAndTimeInSeconds, (long long)lap->lapTime100, (long long)lap->overallDistance10,
           lap->vehicleIndex, lap->lapRecordingType, lap->tags, lap->ambientTemperature10, lap->ambientPressure1000,
           lap->relativeHumidity100, lap->weatherCondition, lap->locked);
  if (laps_get_track (laps_instance (), lap->trackIndex, &track))
    {
      fputs (" track=\"", f);
      ie_xml_escape (f, track.name);
      fprintf (f, "\" trackID=\"%d\" certificate=\"%d\"", track.trackID, track.certificate);
    }
  fputs (" note=\"", f);
  ie_xml_escape (f, lap->note);
  fputs ("\">\n", f);
  for (i = 0; i < lap->intermediateTimes.numIntermediates && i < 8; i++)
    fprintf (f, "  <intermediate time100=\"%lld\" distance10=\"%lld\"/>\n", (long long)lap->intermediateTimes.intermediateTime100[i],
             (long long)lap->intermediateTimes.distanceFromStart10[i]);
  for (i = 0; i < n; i++)
    {
      const GPSFix *g = &r[i].gpsFix;

      fprintf (f, "  <fix s=\"%lld\" hs=\"%d\" lat=\"%.8f\" lon=\"%.8f\" speed10=\"%d\" height10=\"%d\" direction10=\"%d\""
               " satellites=\"%d\" hdop100=\"%d\" positioning=\"%d\" lateral100=\"%d\" lineal100=\"%d\"/>\n",
               (long long)g->recSeconds, g->recHundredsSeconds, g->pos.latitude, g->pos.longitude, g->gpsSpeed10, g->height10,
               g->direction10, g->satellites, g->HDOP100, g->positioning, r[i].accelerationFix.lateralAcceleration100,
               r[i].accelerationFix.linealAcceleration100);
    }
  fputs (" </lap>\n", f);
}

static void write_vbo (FILE *f, const GPSRecord *r, int n)
{
  int i;

  for (i = 0; i < n; i++)
    {
      const GPSFix *g = &r[i].gpsFix;
      struct tm tm;

      palm_tm (g->recSeconds, &tm);
      /* VBO positions are in minutes, longitude positive to the west */
      fprintf (f, "%03d %02d%02d%02d.%02d %+012.5f %+013.5f %07.3f %06.2f %+09.2f\n", g->satellites, tm.tm_hour, tm.tm_min,
               tm.tm_sec, g->recHundredsSeconds, g->pos.latitude * 60.0, -g->pos.longitude * 60.0, g->gpsSpeed10 / 10.0,
               g->direction10 / 10.0, g->height10 / 10.0);
    }
}

static void nmea_out (FILE *f, const char *body)
{
  unsigned sum = 0;
  const char *c;

  for (c = body; *c != '\0'; c++)
    sum ^= (unsigned char)*c;
  fprintf (f, "$%s*%02X\r\n", body, sum);
}

static void nmea_angle (char *buf, size_t size, double v, bool lat)
{
  double a = fabs (v), deg = floor (a);

  snprintf (buf, size, lat ? "%02d%07.4f,%c" : "%03d%07.4f,%c", (int)deg, (a - deg) * 60.0,
            lat ? (v < 0 ? 'S' : 'N') : (v < 0 ? 'W' : 'E'));
}

static void write_nmea (FILE *f, const GPSRecord *r, int n)
{
  char body[160], lat[24], lon[24];
  int i;

  for (i = 0; i < n; i++)
    {
      const GPSFix *g = &r[i].gpsFix;
      struct tm tm;

      palm_tm (g->recSeconds, &tm);
      nmea_angle (lat, sizeof lat, g->pos.latitude, true);
      nmea_angle (lon, sizeof lon, g->pos.longitude, false);
      snprintf (body, sizeof body, "GPRMC,%02d%02d%02d.%02d,%c,%s,%s,%.2f,%.1f,%02d%02d%02d,,", tm.tm_hour, tm.tm_min, tm.tm_sec,
                g->recHundredsSeconds, g->positioning != 0 ? 'A' : 'V', lat, lon, g->gpsSpeed10 / 18.52, g->direction10 / 10.0,
                tm.tm_mday, tm.tm_mon + 1, tm.tm_year % 100);
      nmea_out (f, body);
      snprintf (body, sizeof body, "GPGGA,%02d%02d%02d.%02d,%s,%s,%d,%02d,%.2f,%.1f,M,,M,,", tm.tm_hour, tm.tm_min, tm.tm_sec,
                g->recHundredsSeconds, lat, lon, g->positioning == 0 ? 0 : g->differential ? 2 : 1, g->satellites,
                g->HDOP100 / 100.0, g->height10 / 10.0);
      nmea_out (f, body);
    }
}

static void write_gpx (FILE *f, int index, const LapRecord *lap, const GPSRecord *r, int n)
{
  char name[64], t[96];
  int i;

  track_name (lap, name, sizeof name);
  fprintf (f, " <trk>\n  <name>Lap %d%s", index + 1, name[0] != '\0' ? " " : "");
  ie_xml_escape (f, name);
  fputs ("</name>\n  <trkseg>\n", f);
  for (i = 0; i < n; i++)
    {
      const GPSFix *g = &r[i].gpsFix;

      iso_time (g, t, sizeof t);
      fprintf (f, "   <trkpt lat=\"%.8f\" lon=\"%.8f\"><ele>%.1f</ele><time>%s</time><course>%.1f</course><speed>%.2f</speed><sat>%d</sat><hdop>%.2f</hdop></trkpt>\n",
               g->pos.latitude, g->pos.longitude, g->height10 / 10.0, t, g->direction10 / 10.0, g->gpsSpeed10 / 36.0,
               g->satellites, g->HDOP100 / 100.0);
    }
  fputs ("  </trkseg>\n </trk>\n", f);
}

/* Palm UTC seconds of the first recorded fix of the selection (now when there is none): the day of a VBO file. */
static int64_t first_fix_seconds (const Selection *sel)
{
  struct Laps *laps = laps_instance ();
  StoreTable *t = ie_records ();
  GPSRecord r;
  LapRecord lap;
  int i;

  for (i = 0; t != NULL && i < store_count (t); i++)
    if (store_get (t, i, &r, sizeof r) >= 0 && laps_get (laps, r.lapIndex, &lap) && lap_selected (sel, r.lapIndex, &lap))
      return r.gpsFix.recSeconds;
  return (int64_t)time (NULL) + GL_PALM_EPOCH_OFFSET;
}

static void export_file (int format, bool lapTimes, const char *path, const Selection *sel)
{
  struct Laps *laps = laps_instance ();
  FILE *f = fopen (path, "w");
  int i, n;

  if (f == NULL || laps == NULL)
    {
      gl_trace_error (25, 1, "ImportExport: can't write %s", path);
      if (f != NULL)
        fclose (f);
      return;
    }
  switch (format)
    {
    case 0:
      fputs (lapTimes ? "Lap,Track,Date,Time,LapTime (s),Distance (m),Vehicle,Note\n"
                      : "Lap,Time (UTC),Latitude,Longitude,Speed (km/h),Height (m),Course,Satellites,HDOP,Lateral (g),Lineal (g),Distance (m),Lap Time (s)\n", f);
      break;
    case 2:
    case 9:
      fputs ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n"
             " <Style id=\"lap\"><LineStyle><color>ff0000ff</color><width>3</width></LineStyle></Style>\n", f);
      break;
    case 3:
      fputs ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<laptimes version=\"1\">\n", f);
      break;
    case 4:
      {
        struct tm tm;

        palm_tm (first_fix_seconds (sel), &tm);
        fprintf (f, "File created on %02d/%02d/%04d at %02d:%02d:%02d\n\n[header]\nsatellites\ntime\nlatitude\nlongitude\n"
                 "velocity kmh\nheading\nheight\n\n[column names]\nsats time lat long velocity heading height\n\n[data]\n",
                 tm.tm_mday, tm.tm_mon + 1, tm.tm_year + 1900, tm.tm_hour, tm.tm_min, tm.tm_sec);
      }
      break;
    case 6:
      fputs ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.0\" creator=\"GPSLibrary\" xmlns=\"http://www.topografix.com/GPX/1/0\">\n", f);
      break;
    }
  n = laps_num_laps (laps);
  for (i = 0; i < n; i++)
    {
      LapRecord lap;
      GPSRecord *r;
      int count;

      if (!laps_get (laps, i, &lap) || !lap_selected (sel, i, &lap))
        continue;
      lap.note[sizeof lap.note - 1] = '\0';
      if (format == 0 && lapTimes)
        {
          write_laps_csv (f, i, &lap);
          continue;
        }
      r = lap_records (i, &count);
      switch (format)
        {
        case 0: write_records_csv (f, i, r, count); break;
        case 2: case 9: write_kml (f, i, &lap, r, count); break;
        case 3: write_xml (f, i, &lap, r, count); break;
        case 4: write_vbo (f, r, count); break;
        case 5: write_nmea (f, r, count); break;
        case 6: write_gpx (f, i, &lap, r, count); break;
        }
      free (r);
    }
  switch (format)
    {
    case 2: case 9: fputs ("</Document>\n</kml>\n", f); break;
    case 3: fputs ("</laptimes>\n", f); break;
    case 6: fputs ("</gpx>\n", f); break;
    }
  fclose (f);
}

/* Writes the selected laps (fromLap..toLap, 0xFFFF: all; trackFilter 0xFF: any track) into the app's cache dir:
   format 0 CSV (lapTimes: LapTimerDB.csv, records: LapTimerGPSRecDB.csv), 2 and 9 KML, 3 XML lap file (.hlptrl),
   4 VBO, 5 NMEA (RMC and GGA), 6 GPX, each as <contentName>.<extension>. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_ImportExport_Export (JNIEnv *env, jclass cls, jboolean allTracks, jboolean allLaps, jint format,
                                                                           jstring filename, jint fromLap, jint toLap, jint trackFilter, jstring contentName)
{
  static const char *const ext[] = { "csv", NULL, "kml", "hlptrl", "vbo", "nmea", "gpx", NULL, NULL, "kml" };
  Selection sel = { fromLap, toLap, trackFilter };
  char name[256], path[768];

  (void)cls, (void)allLaps, (void)filename;
  if (format < 0 || format > 9 || ext[format] == NULL)
    return;
  if (format == 0)
    snprintf (name, sizeof name, "%s", allTracks ? "LapTimerDB.csv" : "LapTimerGPSRecDB.csv");
  else
    {
      char content[200];

      gl_utf8_buf (env, contentName, content, sizeof content);
      snprintf (name, sizeof name, "%s.%s", content[0] != '\0' ? content : "Export", ext[format]);
    }
  if (ie_tmp_path (env, name, path, sizeof path))
    export_file (format, allTracks, path, &sel);
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_ImportExport_InformationForExportType (JNIEnv *env, jclass cls, jint type)
{
  static const char *const texts[] = {
    [0] = "CSV: the lap times and the recorded GPS fixes as comma separated values, for spreadsheets.",
    [2] = "KML: the laps as lines on the map, for Google Earth(TM) and other map viewers.",
    [3] = "XML lap file (.hlptrl): the laps with their tracks and recordings, to import them into the app again.",
    [4] = "VBO: the recorded GPS fixes in the VBOX(R) text format, for analysis tools.",
    [5] = "NMEA 0183: the recorded GPS fixes as RMC and GGA sentences.",
    [6] = "GPX: the recorded GPS fixes in the GPS Exchange format.",
    [7] = "PDF: the map of the lap as a document.",
    [10] = "Choose the formats to export. Files are attached to a mail or shared as one folder.",
  };

  (void)cls;
  if (type < 0 || type >= (jint)(sizeof texts / sizeof texts[0]) || texts[type] == NULL)
    return NULL;
  return gl_jstr (env, texts[type]);
}

/* ---- the transfer-failed alert ---- */

static void transfer_failed_done (void *context, jint button)
{
  JNIEnv *env = gl_env ();
  jobject listener = context;

  (void)button;
  ie_call_listener (env, listener, "onCompletion", "()V");
  (*env)->DeleteGlobalRef (env, listener);
}

/* Shows alert 5171 ("^1: ^2") and calls the listener once it is dismissed. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_ImportExport_FrmCustomAlertTransferFailed (JNIEnv *env, jclass cls, jstring title,
                                                                                                 jstring instruction, jobject listener)
{
  char *t = gl_utf8 (env, title), *i = gl_utf8 (env, instruction);

  (void)cls;
  gl_dialog (5171, t != NULL ? t : "", i != NULL ? i : "", NULL, NULL, listener != NULL ? transfer_failed_done : NULL,
             listener != NULL ? (*env)->NewGlobalRef (env, listener) : NULL);
  free (t);
  free (i);
}
