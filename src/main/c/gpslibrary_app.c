/* gpslibrary_app.c: GPSLibraryApp of GPSLibrary: version strings and the expiry of this time-limited build. */
#include "gpslib.h"

#include <stdio.h>
#include <string.h>
#include <time.h>

/* The build stays valid for this many days after the day it was compiled on. */
#define VALIDITY_DAYS 90

static const char build_date[] = __DATE__; /* "Mmm dd yyyy" */
static const char build_time[] = __TIME__;

/* The build day as PalmOS local seconds of its midnight. */
static int64_t build_day_seconds(void)
{
  static const char months[] = "JanFebMarAprMayJunJulAugSepOctNovDec";
  char mon[4] = { build_date[0], build_date[1], build_date[2], 0 };
  const char *m = strstr(months, mon);
  struct tm tm;
  memset(&tm, 0, sizeof tm);
  tm.tm_mon = m != NULL ? (int)(m - months) / 3 : 0;
  sscanf(build_date + 4, "%d %d", &tm.tm_mday, &tm.tm_year);
  tm.tm_year -= 1900;
  return (int64_t)timegm(&tm) + GL_PALM_EPOCH_OFFSET;
}

/* First second (PalmOS local) at which the build no longer runs. */
static int64_t expiry_seconds(void)
{
  return build_day_seconds() + (int64_t)VALIDITY_DAYS * 86400;
}

bool gl_build_expired(void)
{
  return gl_palm_seconds_now() >= expiry_seconds();
}

static void date_string(int64_t palmSeconds, char *buf, size_t size)
{
  time_t t = (time_t)(palmSeconds - GL_PALM_EPOCH_OFFSET);
  struct tm tm;
  gmtime_r(&t, &tm); /* PalmOS seconds are local already */
  strftime(buf, size, "%b %d %Y", &tm);
}

static const char *build_kind(void)
{
  return "release";
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_GPSLibraryApp_versionNumber(JNIEnv *env, jclass cls)
{
  (void)cls;
  return gl_jstr(env, GPSLIB_VERSION);
}

/* Major and minor only: "24.6.0" gives "24.6". */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_GPSLibraryApp_versionNumberShort(JNIEnv *env, jclass cls)
{
  (void)cls;
  char v[32];
  snprintf(v, sizeof v, "%s", GPSLIB_VERSION);
  char *dot = strchr(v, '.');
  if (dot != NULL && (dot = strchr(dot + 1, '.')) != NULL)
    *dot = 0;
  return gl_jstr(env, v);
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_GPSLibraryApp_qualifier(JNIEnv *env, jclass cls)
{
  (void)cls;
  return gl_jstr(env, build_kind());
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_GPSLibraryApp_versionNumberWithDate(JNIEnv *env, jclass cls)
{
  (void)cls;
  return gl_jstrf(env, "%s, %s", GPSLIB_VERSION, build_date);
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_GPSLibraryApp_versionNumberFull(JNIEnv *env, jclass cls)
{
  (void)cls;
  return gl_jstrf(env, "%s (product %d, %s)", GPSLIB_VERSION, BUILDPRODUCT, build_kind());
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_GPSLibraryApp_versionNumberFullWithDate(JNIEnv *env, jclass cls)
{
  (void)cls;
  return gl_jstrf(env, "%s (product %d, %s), %s %s", GPSLIB_VERSION, BUILDPRODUCT, build_kind(), build_date, build_time);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_GPSLibraryApp_hasExpired(JNIEnv *env, jclass cls)
{
  (void)env; (void)cls;
  return gl_build_expired();
}

/* "Expires on <day>" while valid, "Expired on <day>" after. */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_GPSLibraryApp_expirationString(JNIEnv *env, jclass cls)
{
  (void)cls;
  char day[32];
  date_string(expiry_seconds(), day, sizeof day);
  return gl_jstrf(env, "%s on %s", gl_build_expired() ? "Expired" : "Expires", day);
}
