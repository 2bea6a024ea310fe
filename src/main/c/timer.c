/* timer.c: model.Timer of GPSLibrary: ticks (1/100 s), time differences and their text form. */
#include "gpslib.h"

#include <stdio.h>

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Timer_CurrentTicks(JNIEnv *env, jclass cls)
{
  (void)env; (void)cls;
  return gl_ticks_now();
}

/* True during the first half of every second: the on phase of a flashing display. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Timer_OnIfFlashing(JNIEnv *env, jclass cls)
{
  (void)env; (void)cls;
  return (gl_ticks_now() % 100) < 50;
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Timer_TimePassedSince(JNIEnv *env, jclass cls, jlong start)
{
  (void)env; (void)cls;
  if (start == GL_INVALID_TIME) /* no time yet: the invalid time again (LapTimerController's first poll) */
    return GL_INVALID_TIME;
  return gl_ticks_now() - start;
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Timer_TimePassedSinceTo(JNIEnv *env, jclass cls, jlong start,
                                                                                  jlong stop)
{
  (void)env; (void)cls;
  return stop - start;
}

/* Hundredths of a second from (seconds, hundredths) start to stop. */
JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Timer_TimePassedSinceToSecHundreds(JNIEnv *env, jclass cls,
                                                                                             jlong secondStart, jshort hundredths1,
                                                                                             jlong secondStop, jshort hundredths2)
{
  (void)env; (void)cls;
  return (secondStop - secondStart) * 100 + (hundredths2 - hundredths1);
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Timer_TimeSubtractTime(JNIEnv *env, jclass cls, jlong first,
                                                                                 jlong second)
{
  (void)env; (void)cls;
  return first - second;
}

/* A time in ticks as mm:ss.hh below an hour and h:mm:ss.hh above (callers strip leading "00:0", "00:"
   or "0" themselves); without appendSeconds the hundredths are left off. alwaysEightChars gives a fixed
   width: mm:ss.hh below an hour, hh:mm:ss otherwise. Negative or out-of-range times (2^31 and above)
   give "nan". */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Timer_TicksToString(JNIEnv *env, jclass cls, jlong ticks,
                                                                                jboolean appendSeconds,
                                                                                jboolean alwaysEightChars)
{
  (void)cls;
  char s[48];
  if (ticks < 0 || ticks >= GL_INVALID_TIME)
    return gl_jstr(env, "nan");
  long long h = ticks / 360000, m = (ticks / 6000) % 60, sec = (ticks / 100) % 60, hh = ticks % 100;
  if (alwaysEightChars && (h > 0 || !appendSeconds))
    snprintf(s, sizeof s, "%02lld:%02lld:%02lld", h, m, sec);
  else if (h > 0)
    snprintf(s, sizeof s, appendSeconds ? "%lld:%02lld:%02lld.%02lld" : "%lld:%02lld:%02lld", h, m, sec, hh);
  else
    snprintf(s, sizeof s, appendSeconds ? "%02lld:%02lld.%02lld" : "%02lld:%02lld", m, sec, hh);
  return gl_jstr(env, s);
}
