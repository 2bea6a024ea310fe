/* MinMaxEngine of GPSLibrary: finds the peaks and valleys of a series of values (speeds, heights) with a hysteresis. */
#include <stdlib.h>
#include "gpslib.h"
#include "fixtypes.h"

/* hysteresis: how far (in the values' units) a value must come back from an extreme before it counts. */
typedef struct {
  int hysteresis;
  int started, rising;
  int maxValue, minValue;           /* the candidates */
  GPSCoordinate maxPos, minPos;
  int lastMax, lastMin;             /* the last confirmed ones */
  GPSCoordinate lastMaxPos, lastMinPos;
} MinMax;

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_MinMaxEngine_createPeer (JNIEnv *env, jclass cls, jint hysteresis)
{
  MinMax *m = calloc (1, sizeof *m);

  (void)env, (void)cls;
  if (m != NULL)
    m->hysteresis = hysteresis, m->rising = 1;
  return GL_HANDLE (m);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_MinMaxEngine_finalizePeer (JNIEnv *env, jobject self)
{
  MinMax *m = GL_PEER (env, self, MinMax);

  if (m == NULL)
    return JNI_FALSE;
  gl_set_peer (env, self, 0);
  free (m);
  return JNI_TRUE;
}

/* Takes the next value at point; 1 when a peak was confirmed, 2 a valley, else 0. newLap: the series ends
   here and the next value starts a new one. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_MinMaxEngine_step (JNIEnv *env, jobject self, jint value, jobject point, jboolean newLap)
{
  MinMax *m = GL_PEER (env, self, MinMax);
  GPSCoordinate pos = { 0, 0 };
  int result = 0;

  if (m == NULL)
    return 0;
  coord_from_java (env, point, &pos);
  if (!m->started)
    {
      m->started = 1;
      m->maxValue = m->minValue = value, m->maxPos = m->minPos = pos;
    }
  else if (m->rising)
    {
      if (value > m->maxValue)
        m->maxValue = value, m->maxPos = pos;
      else if (value <= m->maxValue - m->hysteresis)
        {
          m->lastMax = m->maxValue, m->lastMaxPos = m->maxPos, result = 1;
          m->rising = 0, m->minValue = value, m->minPos = pos;
        }
    }
  else
    {
      if (value < m->minValue)
        m->minValue = value, m->minPos = pos;
      else if (value >= m->minValue + m->hysteresis)
        {
          m->lastMin = m->minValue, m->lastMinPos = m->minPos, result = 2;
          m->rising = 1, m->maxValue = value, m->maxPos = pos;
        }
    }
  if (newLap)
    m->started = 0, m->rising = 1;
  return result;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_MinMaxEngine_getLastMaxValue (JNIEnv *env, jobject self, jobject value, jobject position)
{
  MinMax *m = GL_PEER (env, self, MinMax);

  if (m == NULL)
    return 0;
  if (value != NULL)
    gl_out_int (env, value, m->lastMax);
  coord_to_java (env, &m->lastMaxPos, position);
  return m->lastMax;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_MinMaxEngine_getLastMinValue (JNIEnv *env, jobject self, jobject value, jobject position)
{
  MinMax *m = GL_PEER (env, self, MinMax);

  if (m == NULL)
    return 0;
  if (value != NULL)
    gl_out_int (env, value, m->lastMin);
  coord_to_java (env, &m->lastMinPos, position);
  return m->lastMin;
}
