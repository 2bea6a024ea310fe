/* defines.c: Defines of GPSLibrary: the product this library is built for and the answers of a release build. */
#include "gpslib.h"

/* A release build: debug level 0, so no debug branch of the app opens. */
#define RELEASE_DEBUG_LEVEL 0

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_Defines_BUILDPRODUCT(JNIEnv *env, jclass cls)
{
  (void)env; (void)cls;
  return BUILDPRODUCT;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_Defines_DEBUG_1LEVEL(JNIEnv *env, jclass cls)
{
  (void)env; (void)cls;
  return RELEASE_DEBUG_LEVEL;
}

/* The name of the alpha/beta badge image; a release build has none (About then hides the badge). */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_Defines_DEBUG_1INDICATOR_1IMAGE(JNIEnv *env, jclass cls)
{
  (void)cls;
  return gl_jstr(env, "");
}

/* Development switches, all off in a release build. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_Defines_useAllScriptedSensors(JNIEnv *env, jclass cls)
{
  (void)env; (void)cls;
  return RELEASE_DEBUG_LEVEL > 0;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_Defines_showLayoutHints(JNIEnv *env, jclass cls)
{
  (void)env; (void)cls;
  return RELEASE_DEBUG_LEVEL > 0;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_Defines_useSnapshotModel(JNIEnv *env, jclass cls)
{
  (void)env; (void)cls;
  return RELEASE_DEBUG_LEVEL > 0;
}
