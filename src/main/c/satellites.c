/* Satellites of GPSLibrary: GPSSatellites, a set of satellites in view. */
#include <stdlib.h>
#include "gpslib.h"

#define MAX_SATELLITES 64

typedef struct {
  jint nmeaID, signalStrength, azimut, height;
  bool tracked, markedAsTracked;
} Satellite;

typedef struct {
  Satellite sats[MAX_SATELLITES];
  int count;
  bool changed;         /* changed at all, and when (gl_ticks_now ()) */
  int64_t changedTicks;
} SatelliteSet;

static struct { jfieldID nmeaID, signalStrength, azimut, height, tracked, markedAsTracked; } satF;

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_GPSSatellites_00024GPSSatelliteType_initIDs (JNIEnv *env, jclass cls)
{
  satF.nmeaID = (*env)->GetFieldID (env, cls, "nmeaID", "I");
  satF.signalStrength = (*env)->GetFieldID (env, cls, "signalStrength", "I");
  satF.azimut = (*env)->GetFieldID (env, cls, "azimut", "I");
  satF.height = (*env)->GetFieldID (env, cls, "height", "I");
  satF.tracked = (*env)->GetFieldID (env, cls, "tracked", "Z");
  satF.markedAsTracked = (*env)->GetFieldID (env, cls, "markedAsTracked", "Z");
}

static SatelliteSet *set_of (JNIEnv *env, jobject self)
{
  return GL_PEER (env, self, SatelliteSet);
}

static Satellite *find (SatelliteSet *set, jint nmeaID)
{
  int i;

  for (i = 0; i < set->count; i++)
    if (set->sats[i].nmeaID == nmeaID)
      return &set->sats[i];
  return NULL;
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_GPSSatellites_createPeer (JNIEnv *env, jclass cls)
{
  (void)env, (void)cls;
  return GL_HANDLE (calloc (1, sizeof (SatelliteSet)));
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_GPSSatellites_finalizePeer (JNIEnv *env, jobject self)
{
  SatelliteSet *set = set_of (env, self);

  if (set == NULL)
    return JNI_FALSE;
  gl_set_peer (env, self, 0);
  free (set);
  return JNI_TRUE;
}

/* SBAS (differential correction) satellites have NMEA IDs 33 to 64. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_GPSSatellites_isDifferential (JNIEnv *env, jclass cls, jint nmeaID)
{
  (void)env, (void)cls;
  return nmeaID >= 33 && nmeaID <= 64;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_GPSSatellites_getNumSatellites (JNIEnv *env, jobject self)
{
  SatelliteSet *set = set_of (env, self);

  return set != NULL ? set->count : 0;
}

/* Adds a satellite, or updates the one with its NMEA ID (keeping its tracked state). */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_GPSSatellites_addSatellite (JNIEnv *env, jobject self, jobject info)
{
  SatelliteSet *set = set_of (env, self);
  Satellite s, *old;

  if (set == NULL || info == NULL)
    return;
  s.nmeaID = (*env)->GetIntField (env, info, satF.nmeaID);
  s.signalStrength = (*env)->GetIntField (env, info, satF.signalStrength);
  s.azimut = (*env)->GetIntField (env, info, satF.azimut);
  s.height = (*env)->GetIntField (env, info, satF.height);
  old = find (set, s.nmeaID);
  if (old == NULL)
    {
      if (set->count == MAX_SATELLITES)
        return;
      old = &set->sats[set->count++];
      old->tracked = old->markedAsTracked = false;
    }
  else if (old->signalStrength == s.signalStrength && old->azimut == s.azimut && old->height == s.height)
    return;
  s.tracked = old->tracked;
  s.markedAsTracked = old->markedAsTracked;
  *old = s;
  set->changed = true;
  set->changedTicks = gl_ticks_now ();
}

/* Marks the satellite with this NMEA ID to be tracked on the next commit. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_GPSSatellites_reserveSatelliteTracked (JNIEnv *env, jobject self, jint nmeaID)
{
  SatelliteSet *set = set_of (env, self);
  Satellite *s = set != NULL ? find (set, nmeaID) : NULL;

  if (s != NULL)
    s->markedAsTracked = true;
}

/* The marked satellites become the tracked ones; the marks are cleared. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_GPSSatellites_commitSatellitesTracked (JNIEnv *env, jobject self)
{
  SatelliteSet *set = set_of (env, self);
  bool changed = false;
  int i;

  if (set == NULL)
    return;
  for (i = 0; i < set->count; i++)
    {
      Satellite *s = &set->sats[i];

      changed |= s->tracked != s->markedAsTracked;
      s->tracked = s->markedAsTracked;
      s->markedAsTracked = false;
    }
  if (changed)
    {
      set->changed = true;
      set->changedTicks = gl_ticks_now ();
    }
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_GPSSatellites_changedSince (JNIEnv *env, jobject self, jlong ticks)
{
  SatelliteSet *set = set_of (env, self);

  return set != NULL && set->changed && (ticks == GL_INVALID_TIME || set->changedTicks > ticks);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_GPSSatellites_getSatellite (JNIEnv *env, jobject self, jint index, jobject info)
{
  SatelliteSet *set = set_of (env, self);
  Satellite *s;

  if (set == NULL || info == NULL || index < 0 || index >= set->count)
    return;
  s = &set->sats[index];
  (*env)->SetIntField (env, info, satF.nmeaID, s->nmeaID);
  (*env)->SetIntField (env, info, satF.signalStrength, s->signalStrength);
  (*env)->SetIntField (env, info, satF.azimut, s->azimut);
  (*env)->SetIntField (env, info, satF.height, s->height);
  (*env)->SetBooleanField (env, info, satF.tracked, s->tracked);
  (*env)->SetBooleanField (env, info, satF.markedAsTracked, s->markedAsTracked);
}
