/* preferences.c: Preferences of GPSLibrary: stored settings, CONSTVALUE, top values. */
#include "prefs.h"
#include "gpslib.h"
#include "store.h"

#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define PREFS_FILE "Preferences.txt"

/* Top speed and slope: record 0 overall, record 1 session, in the store table "TopValues". */
typedef struct {
  GPSFix fix;
  int16_t slope10;
} TopValue;

struct Preferences {
  bool loaded;
  int count, capacity;
  char **keys, **values;
  StoreTable *tops;
  bool metric;
  int powerUnit;
};

static struct Preferences prefs;
static pthread_mutex_t prefs_lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;

static struct {
  jfieldID currentTags, startupSoundOn, tickSoundOn, beepSoundOn, speechSoundOn, gpsSpeedSourceCalculated,
    regularitySpeed, gpsGapReferenceLap, showManualTiming, polarCoordinate, startingPos;
} fid;

/* Defaults of the tunable constants (CONSTVALUE); a stored "CONSTVALUE<mode>" replaces one.
   1: seconds a split shows before its line; 6: POI corridor in 1/10 m; 12/13: lateral acceleration
   warning/danger in 1/100 g; 14: power model updates / 10; 20: slow speed in 1/10 km/h;
   23..28: latency in 1/10 s of internal GPS, external GPS, OBD, acceleration, combined and video sensors. */
static const struct { int mode, value; } const_defaults[] = {
  { 1, 3 }, { 6, 300 }, { 12, 80 }, { 13, 100 }, { 14, 3 }, { 20, 100 },
  { 23, 0 }, { 24, 0 }, { 25, 3 }, { 26, 0 }, { 27, 0 }, { 28, 0 },
  { 19, 30 }, /* the acceleration sensor's rate (Hz); its update rate scale falls back to 30 Hz too */
};

static char *prefs_path (char *buf, size_t size) { return gl_path (buf, size, PREFS_FILE); }

static int find_key (const char *key)
{
  for (int i = 0; i < prefs.count; i++)
    if (strcmp (prefs.keys[i], key) == 0)
      return i;
  return -1;
}

static void put (const char *key, const char *value)
{
  int i = find_key (key);
  if (i >= 0) {
    free (prefs.values[i]);
    prefs.values[i] = strdup (value);
    return;
  }
  if (prefs.count == prefs.capacity) {
    int cap = prefs.capacity ? prefs.capacity * 2 : 32;
    char **k = realloc (prefs.keys, (size_t) cap * sizeof *k);
    if (k)
      prefs.keys = k;
    char **v = realloc (prefs.values, (size_t) cap * sizeof *v);
    if (v)
      prefs.values = v;
    if (!k || !v)
      return;
    prefs.capacity = cap;
  }
  prefs.keys[prefs.count] = strdup (key);
  prefs.values[prefs.count] = strdup (value);
  prefs.count++;
}

static void read_file (void)
{
  char path[1024], line[2048];
  for (int i = 0; i < prefs.count; i++) {
    free (prefs.keys[i]);
    free (prefs.values[i]);
  }
  prefs.count = 0;
  FILE *f = gl_files_dir () ? fopen (prefs_path (path, sizeof path), "r") : NULL;
  if (!f)
    return;
  while (fgets (line, sizeof line, f)) {
    line[strcspn (line, "\r\n")] = 0;
    char *eq = strchr (line, '=');
    if (!eq || eq == line)
      continue;
    *eq = 0;
    put (line, eq + 1);
  }
  fclose (f);
}

/* Rewrites the whole file through a temporary one, so a crash keeps the old settings. */
static void write_file (void)
{
  char path[1024], tmp[1100];
  if (!gl_files_dir ())
    return;
  prefs_path (path, sizeof path);
  snprintf (tmp, sizeof tmp, "%s.tmp", path);
  FILE *f = fopen (tmp, "w");
  if (!f && gl_mkdirs (gl_files_dir ()) == 0) /* the files dir was removed meanwhile */
    f = fopen (tmp, "w");
  if (!f)
    return;
  for (int i = 0; i < prefs.count; i++)
    fprintf (f, "%s=%s\n", prefs.keys[i], prefs.values[i]);
  if (fclose (f) != 0 || rename (tmp, path) != 0) {
    unlink (tmp);
    gl_trace_error (43, 0, "Preferences: writing %s failed", path);
  }
}

/* The user's unit system: the settings screen's "kUnits" (1 metric, 0 imperial) when set, else the
   locale's PoorMansPalmOS.getMeasurementSystem(). */
static bool read_metric (void)
{
  if (gl_pref_has ("kUnits"))
    return gl_pref_get_int ("kUnits") != 0;
  JNIEnv *env = gl_env ();
  jclass cls = env ? gl_class (env, GL_PKG "palmos/PoorMansPalmOS") : NULL;
  jmethodID mid = cls ? (*env)->GetStaticMethodID (env, cls, "getMeasurementSystem", "()I") : NULL;
  jint system = mid ? (*env)->CallStaticIntMethod (env, cls, mid) : 1;
  if (env && gl_check_exception (env))
    system = 1;
  return system != 0;
}

static void load (void)
{
  prefs.loaded = true;
  read_file ();
  prefs.metric = read_metric ();
  int i = find_key ("powerUnit");
  prefs.powerUnit = i >= 0 ? atoi (prefs.values[i]) : 0;
  if (!prefs.tops)
    prefs.tops = store_open ("TopValues", sizeof (TopValue));
  if (prefs.tops) { /* (again for a new data dir, whose table is empty) */
    TopValue none;
    memset (&none, 0, sizeof none);
    gpsfix_reset (&none.fix);
    while (store_count (prefs.tops) < 2)
      store_append (prefs.tops, &none, sizeof none);
  }
}

struct Preferences *prefs_instance (void)
{
  pthread_mutex_lock (&prefs_lock);
  if (!prefs.loaded)
    load ();
  pthread_mutex_unlock (&prefs_lock);
  return &prefs;
}

int64_t prefs_get_int (const char *key, int64_t def)
{
  prefs_instance ();
  pthread_mutex_lock (&prefs_lock);
  int i = find_key (key);
  int64_t v = i >= 0 ? strtoll (prefs.values[i], NULL, 10) : def;
  pthread_mutex_unlock (&prefs_lock);
  return v;
}

void prefs_set_int (const char *key, int64_t value)
{
  char buf[32];
  snprintf (buf, sizeof buf, "%lld", (long long) value);
  prefs_set_string (key, buf);
}

const char *prefs_get_string (const char *key, const char *def)
{
  prefs_instance ();
  pthread_mutex_lock (&prefs_lock);
  int i = find_key (key);
  const char *v = i >= 0 ? prefs.values[i] : def;
  pthread_mutex_unlock (&prefs_lock);
  return v;
}

void prefs_set_string (const char *key, const char *value)
{
  prefs_instance ();
  pthread_mutex_lock (&prefs_lock);
  int i = find_key (key);
  if (i < 0 || strcmp (prefs.values[i], value ? value : "") != 0) {
    char clean[2048];
    /* one line per key: line breaks in a value become spaces */
    snprintf (clean, sizeof clean, "%s", value ? value : "");
    for (char *p = clean; *p; p++)
      if (*p == '\n' || *p == '\r')
        *p = ' ';
    put (key, clean);
    write_file ();
  }
  pthread_mutex_unlock (&prefs_lock);
}

int prefs_const_value (int mode)
{
  char key[32];
  int def = 0;
  for (size_t i = 0; i < sizeof const_defaults / sizeof const_defaults[0]; i++)
    if (const_defaults[i].mode == mode)
      def = const_defaults[i].value;
  snprintf (key, sizeof key, "CONSTVALUE%d", mode);
  return (int) prefs_get_int (key, def);
}

/* The top values' table with its two records (overall, session); the store may have been emptied since the load (a new files dir). */
static bool tops_ready (void)
{
  TopValue none;
  if (!prefs.tops)
    return false;
  memset (&none, 0, sizeof none);
  gpsfix_reset (&none.fix);
  while (store_count (prefs.tops) < 2)
    store_append (prefs.tops, &none, sizeof none);
  return true;
}

void prefs_note_fix (const GPSFix *fix, int16_t slope10)
{
  prefs_instance ();
  pthread_mutex_lock (&prefs_lock);
  for (int i = 0; tops_ready () && i < 2; i++) {
    TopValue top;
    if (store_get (prefs.tops, i, &top, sizeof top) < 0)
      continue;
    bool changed = false;
    if (fix && fix->gpsSpeed10 > top.fix.gpsSpeed10) {
      top.fix = *fix;
      changed = true;
    }
    if (slope10 > top.slope10) {
      top.slope10 = slope10;
      changed = true;
    }
    if (changed)
      store_update (prefs.tops, i, &top, sizeof top);
  }
  pthread_mutex_unlock (&prefs_lock);
}

bool prefs_metric (void) { return prefs_instance ()->metric; }

int prefs_power_unit (void) { return prefs_instance ()->powerUnit; }

void prefs_module_init (void)
{
  pthread_mutex_lock (&prefs_lock);
  load ();
  pthread_mutex_unlock (&prefs_lock);
}

/* The next use reads Preferences.txt again (the top values are saved with the store). */
void prefs_module_shutdown (void)
{
  pthread_mutex_lock (&prefs_lock);
  prefs.loaded = false;
  pthread_mutex_unlock (&prefs_lock);
}

/* The switches of the settings screen (app preferences through PoorMansPalmOS) and their defaults. */
static const struct { const char *key; bool on; } switch_defaults[] = {
  { "kStartupSound", true }, { "kTickSound", false }, { "kBeepSound", true }, { "kSpeechSound", false },
  { "kGPSSpeedSourceCalculated", false }, { "kShowManualTiming", false },
};

bool prefs_switch (const char *key)
{
  if (gl_pref_has (key))
    return gl_pref_get_boolean (key);
  for (size_t i = 0; i < sizeof switch_defaults / sizeof switch_defaults[0]; i++)
    if (strcmp (switch_defaults[i].key, key) == 0)
      return switch_defaults[i].on;
  return false;
}

/* ---- JNI ---- */

static struct Preferences *self (JNIEnv *env, jobject obj)
{
  struct Preferences *p = GL_PEER (env, obj, struct Preferences);
  return p ? p : prefs_instance ();
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Preferences_initIDs (JNIEnv *env, jclass cls)
{
  fid.currentTags = (*env)->GetFieldID (env, cls, "currentTags", "I");
  fid.startupSoundOn = (*env)->GetFieldID (env, cls, "startupSoundOn", "Z");
  fid.tickSoundOn = (*env)->GetFieldID (env, cls, "tickSoundOn", "Z");
  fid.beepSoundOn = (*env)->GetFieldID (env, cls, "beepSoundOn", "Z");
  fid.speechSoundOn = (*env)->GetFieldID (env, cls, "speechSoundOn", "Z");
  fid.gpsSpeedSourceCalculated = (*env)->GetFieldID (env, cls, "gpsSpeedSourceCalculated", "Z");
  fid.regularitySpeed = (*env)->GetFieldID (env, cls, "regularitySpeed", "I");
  fid.gpsGapReferenceLap = (*env)->GetFieldID (env, cls, "gpsGapReferenceLap", "I");
  fid.showManualTiming = (*env)->GetFieldID (env, cls, "showManualTiming", "Z");
  fid.polarCoordinate = (*env)->GetFieldID (env, cls, "polarCoordinate", "I");
  fid.startingPos = (*env)->GetFieldID (env, cls, "startingPos", "L" FIXTYPES_PKG "GPSCoordinateType;");
}

/* Reads the stored settings and writes them into the Java object's public fields. The switches of the
   settings screen come from the app preferences (PoorMansPalmOS), the values set through this class
   from Preferences.txt. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Preferences_load (JNIEnv *env, jobject obj)
{
  pthread_mutex_lock (&prefs_lock);
  load ();
  pthread_mutex_unlock (&prefs_lock);
  (*env)->SetIntField (env, obj, fid.currentTags, (jint) prefs_get_int ("currentTags", 0));
  (*env)->SetBooleanField (env, obj, fid.startupSoundOn, prefs_switch ("kStartupSound"));
  (*env)->SetBooleanField (env, obj, fid.tickSoundOn, prefs_switch ("kTickSound"));
  (*env)->SetBooleanField (env, obj, fid.beepSoundOn, prefs_switch ("kBeepSound"));
  (*env)->SetBooleanField (env, obj, fid.speechSoundOn, prefs_switch ("kSpeechSound"));
  (*env)->SetBooleanField (env, obj, fid.gpsSpeedSourceCalculated, prefs_switch ("kGPSSpeedSourceCalculated"));
  (*env)->SetIntField (env, obj, fid.regularitySpeed, (jint) prefs_get_int ("regularitySpeed", 100));
  (*env)->SetIntField (env, obj, fid.gpsGapReferenceLap, (jint) prefs_get_int ("gpsGapReferenceLap", 65534));
  (*env)->SetBooleanField (env, obj, fid.showManualTiming, prefs_switch ("kShowManualTiming"));
  (*env)->SetIntField (env, obj, fid.polarCoordinate, (jint) prefs_get_int ("polarCoordinate", 0));
  const char *lat = prefs_get_string ("startingPosLatitude", NULL), *lon = prefs_get_string ("startingPosLongitude", NULL);
  jobject pos = (*env)->GetObjectField (env, obj, fid.startingPos);
  if (lat && lon && pos) {
    GPSCoordinate c = { strtod (lon, NULL), strtod (lat, NULL) };
    coord_to_java (env, &c, pos);
  }
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Preferences_CONSTVALUE (JNIEnv *env, jobject obj, jint mode)
{
  return prefs_const_value (mode);
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Preferences_POIDetectionToString (JNIEnv *env, jclass cls, jint detection)
{
  static const char *names[] = { "Default", "Narrow", "Wide", "Very Wide" };
  return gl_jstr (env, detection >= 0 && detection < 4 ? names[detection] : "Unknown");
}

/* Cycles the coordinate display: 0 degrees and decimal minutes, 1 degrees minutes seconds, 2 decimal degrees. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Preferences_changePolarCoordinateDisplayType (JNIEnv *env, jobject obj)
{
  int v = ((int) prefs_get_int ("polarCoordinate", 0) + 1) % 3;
  prefs_set_int ("polarCoordinate", v);
  (*env)->SetIntField (env, obj, fid.polarCoordinate, v);
}

/* Cycles the power unit: kW, PS, hp. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Preferences_changePowerUnit (JNIEnv *env, jobject obj)
{
  struct Preferences *p = self (env, obj);
  p->powerUnit = (p->powerUnit + 1) % 3;
  prefs_set_int ("powerUnit", p->powerUnit);
}

static TopValue top_value (int index)
{
  TopValue top;
  memset (&top, 0, sizeof top);
  gpsfix_reset (&top.fix);
  prefs_instance ();
  if (tops_ready ())
    store_get (prefs.tops, index, &top, sizeof top);
  return top;
}

static void reset_top (int index)
{
  TopValue none;
  memset (&none, 0, sizeof none);
  gpsfix_reset (&none.fix);
  prefs_instance ();
  if (tops_ready ())
    store_update (prefs.tops, index, &none, sizeof none);
}

JNIEXPORT jshort JNICALL Java_com_obrivik_gpslibrary_model_Preferences_getTopSlope10 (JNIEnv *env, jobject obj)
{
  return top_value (0).slope10;
}

JNIEXPORT jshort JNICALL Java_com_obrivik_gpslibrary_model_Preferences_getTopSlopeSession10 (JNIEnv *env, jobject obj)
{
  return top_value (1).slope10;
}

JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_Preferences_getTopSpeed (JNIEnv *env, jobject obj)
{
  TopValue top = top_value (0);
  return gpsfix_new (env, &top.fix);
}

JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_Preferences_getTopSpeedSession (JNIEnv *env, jobject obj)
{
  TopValue top = top_value (1);
  return gpsfix_new (env, &top.fix);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Preferences_resetTopSpeed (JNIEnv *env, jobject obj)
{
  reset_top (0);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Preferences_resetTopSpeedSession (JNIEnv *env, jobject obj)
{
  reset_top (1);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Preferences_setCurrentTags (JNIEnv *env, jobject obj, jint tags)
{
  prefs_set_int ("currentTags", tags);
  (*env)->SetIntField (env, obj, fid.currentTags, tags);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Preferences_setGPSGapReferenceLap (JNIEnv *env, jobject obj, jint lap)
{
  prefs_set_int ("gpsGapReferenceLap", lap);
  (*env)->SetIntField (env, obj, fid.gpsGapReferenceLap, lap);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Preferences_setRegularitySpeed (JNIEnv *env, jobject obj, jint speed)
{
  prefs_set_int ("regularitySpeed", speed);
  (*env)->SetIntField (env, obj, fid.regularitySpeed, speed);
}
