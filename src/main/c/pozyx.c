/* Pozyx of GPSLibrary: the indoor positioning site of a track and the kart's tag. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "gpslib.h"
#include "importexport.h"
#include "laps.h"
#include "prefs.h"
#include "store.h"

/* One indoor positioning site: a record of table "PozyxSites", written when a track set of such a site is imported.
   transform maps the site's x/y (m) to longitude (row 0) and latitude (row 1), homogeneous with row 2. */
typedef struct {
  int32_t trackIndex;
  char hostname[128], topic[64], username[64], password[64], trackname[64];
  int64_t minTagID, maxTagID;
  double transform[3][3];
} PozyxSite;

static StoreTable *sites_table (void)
{
  static StoreTable *sites;

  if (sites == NULL)
    sites = store_open ("PozyxSites", sizeof (PozyxSite));
  return sites;
}

/* The site of the current track, else the one imported last; false when there is none. */
static bool current_site (PozyxSite *site)
{
  StoreTable *t = sites_table ();
  int current = laps_current_track (laps_instance ()), i, n = store_count (t);

  for (i = 0; i < n; i++)
    if (store_get (t, i, site, sizeof *site) >= 0 && site->trackIndex == current)
      return true;
  return n > 0 && store_get (t, n - 1, site, sizeof *site) >= 0;
}

/* The site of an indoor track set, its <pozyx> tag (attributes hostname, topic, username, password, minTagID,
   maxTagID and transform, nine numbers row by row), for the track it was imported into: replaces that track's site
   and makes that track current (the Map opened after the kart number and the Indoor assistant read the current one). */
void pozyx_import_site (int trackIndex, const char *trackname, const char *tag)
{
  StoreTable *t = sites_table ();
  PozyxSite site, old;
  char buf[512], *p = buf;
  int i, n = store_count (t);

  memset (&site, 0, sizeof site);
  site.trackIndex = trackIndex;
  snprintf (site.trackname, sizeof site.trackname, "%s", trackname);
  ie_xml_attr (tag, "hostname", site.hostname, sizeof site.hostname);
  ie_xml_attr (tag, "topic", site.topic, sizeof site.topic);
  ie_xml_attr (tag, "username", site.username, sizeof site.username);
  ie_xml_attr (tag, "password", site.password, sizeof site.password);
  site.minTagID = ie_xml_attr (tag, "minTagID", buf, sizeof buf) ? strtoll (buf, NULL, 10) : 0;
  site.maxTagID = ie_xml_attr (tag, "maxTagID", buf, sizeof buf) ? strtoll (buf, NULL, 10) : 0;
  if (!ie_xml_attr (tag, "transform", buf, sizeof buf))
    buf[0] = '\0';
  for (i = 0; i < 9; i++, p += strspn (p, ", "))
    site.transform[i / 3][i % 3] = *p != '\0' ? strtod (p, &p) : i % 4 == 0; /* the identity without one */
  for (i = 0; i < n; i++)
    if (store_get (t, i, &old, sizeof old) >= 0 && old.trackIndex == trackIndex)
      break;
  if (i < n)
    store_update (t, i, &site, sizeof site);
  else
    store_append (t, &site, sizeof site);
  store_checkpoint (t);
  prefs_set_int ("currentTrack", trackIndex);
}

static jstring site_string (JNIEnv *env, size_t offset)
{
  PozyxSite site;

  if (!current_site (&site))
    return NULL;
  ((char *)&site)[offset + 63] = 0;
  return gl_jstr (env, (char *)&site + offset);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Pozyx_PozyxIsPozyxTrack (JNIEnv *env, jclass cls, jint trackIndex)
{
  StoreTable *t = sites_table ();
  PozyxSite site;
  int i;

  (void)env, (void)cls;
  for (i = 0; i < store_count (t); i++)
    if (store_get (t, i, &site, sizeof site) >= 0 && site.trackIndex == trackIndex)
      return JNI_TRUE;
  return JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Pozyx_PozyxGetMinTagID (JNIEnv *env, jclass cls)
{
  PozyxSite site;

  (void)env, (void)cls;
  return current_site (&site) ? site.minTagID : 0;
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Pozyx_PozyxGetMaxTagID (JNIEnv *env, jclass cls)
{
  PozyxSite site;

  (void)env, (void)cls;
  return current_site (&site) ? site.maxTagID : 0;
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Pozyx_PozyxGetHostname (JNIEnv *env, jclass cls)
{
  PozyxSite site;

  (void)cls;
  if (!current_site (&site))
    return NULL;
  site.hostname[sizeof site.hostname - 1] = 0;
  return gl_jstr (env, site.hostname);
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Pozyx_PozyxGetTopic (JNIEnv *env, jclass cls)
{
  (void)cls;
  return site_string (env, offsetof (PozyxSite, topic));
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Pozyx_PozyxGetUsername (JNIEnv *env, jclass cls)
{
  (void)cls;
  return site_string (env, offsetof (PozyxSite, username));
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Pozyx_PozyxGetPassword (JNIEnv *env, jclass cls)
{
  (void)cls;
  return site_string (env, offsetof (PozyxSite, password));
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Pozyx_PozyxGetTrackname (JNIEnv *env, jclass cls)
{
  (void)cls;
  return site_string (env, offsetof (PozyxSite, trackname));
}

/* The kart's tag, kept in the settings (0: none chosen). */
JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Pozyx_PozyxGetTagID (JNIEnv *env, jclass cls)
{
  (void)env, (void)cls;
  return prefs_get_int ("pozyxTagID", 0);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Pozyx_PozyxSetTagID (JNIEnv *env, jclass cls, jlong tagID)
{
  (void)env, (void)cls;
  prefs_set_int ("pozyxTagID", tagID);
}

static jobjectArray matrix_cells (JNIEnv *env, jobject matrix)
{
  jclass cls;
  jfieldID f;

  if (matrix == NULL)
    return NULL;
  cls = (*env)->GetObjectClass (env, matrix);
  f = (*env)->GetFieldID (env, cls, "cells", "[[D");
  (*env)->DeleteLocalRef (env, cls);
  return f != NULL ? (jobjectArray)(*env)->GetObjectField (env, matrix, f) : NULL;
}

static void matrix_get (JNIEnv *env, jobject matrix, double m[3][3])
{
  jobjectArray cells = matrix_cells (env, matrix);
  int r;

  for (r = 0; cells != NULL && r < 3; r++)
    {
      jdoubleArray row = (jdoubleArray)(*env)->GetObjectArrayElement (env, cells, r);
      (*env)->GetDoubleArrayRegion (env, row, 0, 3, m[r]);
      (*env)->DeleteLocalRef (env, row);
    }
}

/* The site's transformation into the matrix (left as it is when there is no site). */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Pozyx_PozyxGetTransformation (JNIEnv *env, jclass cls, jobject matrix)
{
  jobjectArray cells = matrix_cells (env, matrix);
  PozyxSite site;
  int r;

  (void)cls;
  if (cells == NULL || !current_site (&site))
    return;
  for (r = 0; r < 3; r++)
    {
      jdoubleArray row = (jdoubleArray)(*env)->GetObjectArrayElement (env, cells, r);
      (*env)->SetDoubleArrayRegion (env, row, 0, 3, site.transform[r]);
      (*env)->DeleteLocalRef (env, row);
    }
}

/* Maps the site's x/y to longitude and latitude through the matrix. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Pozyx_PozyxPointTransformation (JNIEnv *env, jclass cls, jobject matrix,
                                                                                         jfloatArray input, jobject output)
{
  double m[3][3] = { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } }, w;
  jfloat xy[2] = { 0, 0 };
  GPSCoordinate c;

  (void)cls;
  if (input == NULL || output == NULL || (*env)->GetArrayLength (env, input) < 2)
    return;
  matrix_get (env, matrix, m);
  (*env)->GetFloatArrayRegion (env, input, 0, 2, xy);
  w = m[2][0] * xy[0] + m[2][1] * xy[1] + m[2][2];
  if (w == 0.0)
    w = 1.0;
  c.longitude = (m[0][0] * xy[0] + m[0][1] * xy[1] + m[0][2]) / w;
  c.latitude = (m[1][0] * xy[0] + m[1][1] * xy[1] + m[1][2]) / w;
  coord_to_java (env, &c, output);
}
