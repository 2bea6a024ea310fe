/* sound.c: utility.Sound of GPSLibrary: the startup sound and spoken times, played through PoorMansPalmOS. */
#include "gpslib.h"

#define STARTUP_SOUND 3 /* PoorMansPalmOS.initSound: slot 3 is the startup tone */

/* A sound setting as Preferences.load reads it (preferences.c): unset means its default. */
static bool sound_setting(const char *key, bool def)
{
  return gl_pref_has(key) ? gl_pref_get_boolean(key) : def;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_utility_Sound_StartupSound(JNIEnv *env, jclass cls)
{
  (void)env; (void)cls;
  if (sound_setting("kStartupSound", true))
    gl_play_sound(STARTUP_SOUND);
}

/* Speaks a time given in ticks (1/100 s) when speech output is on. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_utility_Sound_SpeakTime(JNIEnv *env, jclass cls, jlong ticks)
{
  (void)cls;
  if (!sound_setting("kSpeechSound", false))
    return;
  jclass palmos = gl_class(env, GL_PKG "palmos/PoorMansPalmOS");
  jmethodID m = palmos != NULL ? (*env)->GetStaticMethodID(env, palmos, "speakTime", "(J)V") : NULL;
  if (m != NULL)
    (*env)->CallStaticVoidMethod(env, palmos, m, ticks);
  gl_check_exception(env);
}
