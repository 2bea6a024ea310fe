/* TimeAdjuster of GPSLibrary: maps a sensor's own clock onto the Timer's ticks. */
#include <stdlib.h>
#include "gpslib.h"

/* The offset from the sensor's clock to the Timer's ticks is the smallest one seen since the last reset:
   the sample that came with the least delay tells the clocks' difference best. */
typedef struct {
  bool hasOffset;
  int64_t offset;
} TimeAdjuster;

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_TimeAdjuster_createPeer (JNIEnv *env, jclass cls)
{
  (void)env, (void)cls;
  return GL_HANDLE (calloc (1, sizeof (TimeAdjuster)));
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_TimeAdjuster_finalizePeer (JNIEnv *env, jobject self)
{
  TimeAdjuster *a = GL_PEER (env, self, TimeAdjuster);

  if (a == NULL)
    return JNI_FALSE;
  gl_set_peer (env, self, 0);
  free (a);
  return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_TimeAdjuster_reset (JNIEnv *env, jobject self)
{
  TimeAdjuster *a = GL_PEER (env, self, TimeAdjuster);

  if (a != NULL)
    a->hasOffset = false;
}

/* The Timer ticks of a sample the sensor stamped at seconds + hundreds/100 of its own clock. */
JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_TimeAdjuster_adjustedCurrentTicks (JNIEnv *env, jobject self, jlong seconds,
                                                                                            jshort hundreds)
{
  TimeAdjuster *a = GL_PEER (env, self, TimeAdjuster);
  int64_t sensorTicks = (int64_t)seconds * 100 + hundreds, now = gl_ticks_now ();

  if (a == NULL)
    return now;
  if (!a->hasOffset || now - sensorTicks < a->offset)
    a->offset = now - sensorTicks;
  a->hasOffset = true;
  return sensorTicks + a->offset;
}
