/* palmos.c: palmos.PoorMansPalmOS and palmos.DateTimeType of GPSLibrary: PalmOS-style time and desktop directories. */
#include "gpslib.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/statfs.h>
#include <time.h>

#define PALMOS GL_PKG "palmos/PoorMansPalmOS"
#define DATETIME GL_PKG "palmos/DateTimeType"
#define SETTINGS_LOG_FILE "Settings.log"
#define PERMANENT_ASSETS_DIR "Assets"
#define MSDOS_MAGIC 0x4d44 /* FAT file systems: files end at 4 GB */

/* ---- time: PalmOS seconds count from 1904-01-01 in local time ---- */
static long utc_offset_at(time_t t)
{
  struct tm tm;
  localtime_r(&t, &tm);
  return tm.tm_gmtoff;
}

int64_t gl_palm_seconds_now(void)
{
  time_t now = time(NULL);
  return (int64_t)now + utc_offset_at(now) + GL_PALM_EPOCH_OFFSET;
}

int64_t gl_palm_utc_to_local(int64_t utc)
{
  time_t t = (time_t)(utc - GL_PALM_EPOCH_OFFSET);
  return utc + utc_offset_at(t);
}

int64_t gl_palm_local_to_utc(int64_t local)
{
  /* the offset in force at that local time: read the local fields and let mktime place them */
  time_t asUtc = (time_t)(local - GL_PALM_EPOCH_OFFSET);
  struct tm tm;
  gmtime_r(&asUtc, &tm);
  tm.tm_isdst = -1;
  time_t t = mktime(&tm);
  if (t == (time_t)-1)
    return local - utc_offset_at(asUtc);
  return (int64_t)t + GL_PALM_EPOCH_OFFSET;
}

/* Ticks (1/100 s) since boot: android.os.SystemClock.uptimeMillis() / 10, the clock Java's timers use. */
int64_t gl_ticks_now(void)
{
  static bool no_system_clock; /* outside Android: the monotonic clock */
  JNIEnv *env = no_system_clock ? NULL : gl_env();
  jclass cls = env != NULL ? gl_class(env, "android/os/SystemClock") : NULL;
  jmethodID m = cls != NULL ? (*env)->GetStaticMethodID(env, cls, "uptimeMillis", "()J") : NULL;
  if (m != NULL) {
    jlong ms = (*env)->CallStaticLongMethod(env, cls, m);
    if (!gl_check_exception(env))
      return ms / 10;
  } else if (env != NULL) {
    (*env)->ExceptionClear(env);
    no_system_clock = true;
  }
  struct timespec ts;
  clock_gettime(CLOCK_MONOTONIC, &ts);
  return (int64_t)ts.tv_sec * 100 + ts.tv_nsec / 10000000L;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_palmos_PoorMansPalmOS_initIDs(JNIEnv *env, jclass cls)
{
  gl_class_register(env, PALMOS, cls);
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_palmos_PoorMansPalmOS_TimGetSeconds(JNIEnv *env, jclass cls)
{
  (void)env; (void)cls;
  return gl_palm_seconds_now();
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_palmos_PoorMansPalmOS_TimDesktopUTCToLocalTime(JNIEnv *env, jclass cls,
                                                                                                   jlong seconds)
{
  (void)env; (void)cls;
  return gl_palm_utc_to_local(seconds);
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_palmos_PoorMansPalmOS_TimDesktopLocalTimeToUTC(JNIEnv *env, jclass cls,
                                                                                                   jlong seconds)
{
  (void)env; (void)cls;
  return gl_palm_local_to_utc(seconds);
}

/* Midnight of the day that `time` falls in (local seconds, so days start at multiples of 86400). */
JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_palmos_PoorMansPalmOS_TimNormSecondsToDay(JNIEnv *env, jclass cls,
                                                                                              jlong t)
{
  (void)env; (void)cls;
  return t - (t % 86400);
}

/* ---- desktop directories ---- */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_palmos_PoorMansPalmOS_DmDesktopPermanentAssetsDir(JNIEnv *env, jclass cls)
{
  (void)cls;
  char path[4096];
  if (gl_files_dir() == NULL)
    return NULL;
  gl_path(path, sizeof path, PERMANENT_ASSETS_DIR);
  gl_mkdirs(path);
  return gl_jstr(env, path);
}

/* How many bits a file size may have on the file system of `dir`: 32 on FAT, 64 elsewhere; -1 unknown. */
JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_palmos_PoorMansPalmOS_DmDesktopFileSizeBits(JNIEnv *env, jclass cls,
                                                                                                jstring dir)
{
  (void)cls;
  char *path = gl_utf8(env, dir);
  struct statfs fs;
  int rc = path != NULL ? statfs(path, &fs) : -1;
  free(path);
  if (rc != 0)
    return -1;
  return fs.f_type == MSDOS_MAGIC ? 32 : 64;
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_palmos_PoorMansPalmOS_SettingsLogFilename(JNIEnv *env, jclass cls)
{
  (void)cls;
  char path[4096];
  return gl_jstr(env, gl_path(path, sizeof path, SETTINGS_LOG_FILE));
}

/* Writes the settings log: the app's preferences (PrefAllCurrentPreferences), one "key = value" line each. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_palmos_PoorMansPalmOS_DmDesktopReportSettings(JNIEnv *env, jclass cls)
{
  char path[4096];
  jmethodID m = (*env)->GetStaticMethodID(env, cls, "PrefAllCurrentPreferences", "()[[Ljava/lang/String;");
  jobjectArray rows = m != NULL ? (*env)->CallStaticObjectMethod(env, cls, m) : NULL;
  if (gl_check_exception(env) || gl_files_dir() == NULL)
    return;
  FILE *f = fopen(gl_path(path, sizeof path, SETTINGS_LOG_FILE), "w");
  if (f == NULL)
    return;
  char ts[32];
  time_t now = time(NULL);
  struct tm tm;
  localtime_r(&now, &tm);
  strftime(ts, sizeof ts, "%Y-%m-%d %H:%M:%S", &tm);
  fprintf(f, "Settings of %s, version %s\n\n", ts, GPSLIB_VERSION);
  jsize n = rows != NULL ? (*env)->GetArrayLength(env, rows) : 0;
  for (jsize i = 0; i < n; i++) {
    jobjectArray row = (*env)->GetObjectArrayElement(env, rows, i);
    if (row == NULL || (*env)->GetArrayLength(env, row) < 2)
      continue;
    jstring k = (*env)->GetObjectArrayElement(env, row, 0), v = (*env)->GetObjectArrayElement(env, row, 1);
    char *ks = gl_utf8(env, k), *vs = gl_utf8(env, v);
    fprintf(f, "%s = %s\n", ks != NULL ? ks : "", vs != NULL ? vs : "");
    free(ks);
    free(vs);
    (*env)->DeleteLocalRef(env, k);
    if (v != NULL)
      (*env)->DeleteLocalRef(env, v);
    (*env)->DeleteLocalRef(env, row);
  }
  fclose(f);
}

/* ---- DateTimeType: the broken-down form of PalmOS seconds ---- */
static jfieldID dt_fids[7]; /* second, minute, hour, day, month, year, weekDay */
static const char *const dt_names[7] = { "second", "minute", "hour", "day", "month", "year", "weekDay" };

static bool dt_ids(JNIEnv *env, jobject obj)
{
  if (dt_fids[0] != NULL)
    return true;
  jclass cls = (*env)->GetObjectClass(env, obj);
  for (int i = 0; i < 7; i++)
    dt_fids[i] = (*env)->GetFieldID(env, cls, dt_names[i], "S");
  (*env)->DeleteLocalRef(env, cls);
  return dt_fids[6] != NULL;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_palmos_DateTimeType_initIDs(JNIEnv *env, jclass cls)
{
  gl_class_register(env, DATETIME, cls);
  for (int i = 0; i < 7; i++)
    dt_fids[i] = (*env)->GetFieldID(env, cls, dt_names[i], "S");
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_palmos_DateTimeType_initializeWithSeconds(JNIEnv *env, jobject self,
                                                                                            jlong seconds)
{
  if (!dt_ids(env, self))
    return;
  time_t t = (time_t)(seconds - GL_PALM_EPOCH_OFFSET);
  struct tm tm;
  gmtime_r(&t, &tm); /* the seconds are local already: no zone is applied */
  jshort v[7] = { (jshort)tm.tm_sec, (jshort)tm.tm_min, (jshort)tm.tm_hour, (jshort)tm.tm_mday,
                  (jshort)(tm.tm_mon + 1), (jshort)(tm.tm_year + 1900), (jshort)tm.tm_wday };
  for (int i = 0; i < 7; i++)
    (*env)->SetShortField(env, self, dt_fids[i], v[i]);
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_palmos_DateTimeType_TimDateTimeToSeconds(JNIEnv *env, jobject self)
{
  if (!dt_ids(env, self))
    return 0;
  struct tm tm;
  memset(&tm, 0, sizeof tm);
  tm.tm_sec = (*env)->GetShortField(env, self, dt_fids[0]);
  tm.tm_min = (*env)->GetShortField(env, self, dt_fids[1]);
  tm.tm_hour = (*env)->GetShortField(env, self, dt_fids[2]);
  tm.tm_mday = (*env)->GetShortField(env, self, dt_fids[3]);
  tm.tm_mon = (*env)->GetShortField(env, self, dt_fids[4]) - 1;
  tm.tm_year = (*env)->GetShortField(env, self, dt_fids[5]) - 1900;
  return (jlong)timegm(&tm) + GL_PALM_EPOCH_OFFSET;
}
