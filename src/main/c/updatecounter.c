/* updatecounter.c: utility.UpdateCounter of GPSLibrary: update rates measured over 2 s windows. */
#include "gpslib.h"

#include <stdlib.h>

#define WINDOW_TICKS 200 /* a rate is taken over 2 s */
#define STALE_TICKS 300  /* no update for 3 s: the rate is 0 */

typedef struct {
  int64_t windowStart; /* ticks of the window's first update, 0 before any */
  int64_t lastUpdate;
  int count;           /* updates in the current window */
  int rate10;          /* updates per second in tenths, of the last full window */
} UpdateCounter;

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_utility_UpdateCounter_createPeer(JNIEnv *env, jclass cls)
{
  (void)env; (void)cls;
  return GL_HANDLE(calloc(1, sizeof(UpdateCounter)));
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_utility_UpdateCounter_progressUpdateRate(JNIEnv *env, jobject self)
{
  UpdateCounter *c = GL_PEER(env, self, UpdateCounter);
  if (c == NULL)
    return;
  int64_t now = gl_ticks_now();
  if (c->windowStart == 0 || now - c->lastUpdate > STALE_TICKS) {
    c->windowStart = now;
    c->count = 0;
    c->rate10 = 0;
  }
  c->count++;
  c->lastUpdate = now;
  int64_t elapsed = now - c->windowStart;
  if (elapsed >= WINDOW_TICKS) {
    c->rate10 = (int)((int64_t)(c->count - 1) * 1000 / elapsed); /* intervals between the window's updates */
    c->windowStart = now;
    c->count = 1;
  }
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_utility_UpdateCounter_updatesPerSecond10(JNIEnv *env, jobject self)
{
  UpdateCounter *c = GL_PEER(env, self, UpdateCounter);
  if (c == NULL || c->windowStart == 0)
    return 0;
  int64_t now = gl_ticks_now();
  if (now - c->lastUpdate > STALE_TICKS)
    return 0;
  if (c->rate10 == 0 && c->count > 1 && c->lastUpdate > c->windowStart) /* first window still running */
    return (jint)((int64_t)(c->count - 1) * 1000 / (c->lastUpdate - c->windowStart));
  return c->rate10;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_utility_UpdateCounter_reset(JNIEnv *env, jobject self)
{
  UpdateCounter *c = GL_PEER(env, self, UpdateCounter);
  if (c != NULL) {
    c->windowStart = c->lastUpdate = 0;
    c->count = c->rate10 = 0;
  }
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_utility_UpdateCounter_finalizePeer(JNIEnv *env, jobject self)
{
  UpdateCounter *c = GL_PEER(env, self, UpdateCounter);
  if (c == NULL)
    return JNI_FALSE;
  gl_set_peer(env, self, 0);
  free(c);
  return JNI_TRUE;
}
