/* Natives of GPSLibrary that no module of their own holds: an alert
   on track received from the server (POIs), notification names for traces (GPSNotificationCenter), channel names
   (ChannelManager) and whether a vehicle has its picture (Vehicles). */
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include "gpslib.h"
#include "fixtypes.h"
#include "laps.h"
#include "pois.h"

#define ALERT_PRIMARY 3             /* primary type of an alert */
#define ALERT_TRIGGER 8             /* trigger type "Alert on Track" */
#define SAME_ALERT_DISTANCE10 200   /* an alert closer than 20 m to another of its track replaces it */
#define NEARBY_DISTANCE10 50000     /* else a real track with a POI within 5 km */

/* An alert that another driver sent for pos (the server sends those of the tracks this device is on): stored as
   an "Alert on Track" POI of the current track, else of the real track with a POI nearest to pos, with text as its
   description (an alert of that track within 20 m gets the new text). False without such a track. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_POIs_setAlertOnTrack (JNIEnv *env, jobject self, jobject jpos, jstring text)
{
  StoreTable *table = pois_instance ()->pois;
  GPSCoordinate pos = { 0, 0 };
  POIRecord poi, alert;
  double best = NEARBY_DISTANCE10;
  int i, track = 0, same = -1, real = laps_num_real_tracks (laps_instance ());

  (void)self;
  if (jpos == NULL)
    return JNI_FALSE;
  coord_from_java (env, jpos, &pos);
  track = laps_current_track (laps_instance ());
  if (track <= 0 || track > real)
    for (track = 0, i = 0; i < store_count (table); i++)
      if (store_get (table, i, &poi, sizeof poi) >= 0 && poi.trackIndex > 0 && poi.trackIndex <= real
          && geo_distance10 (&pos, &poi.pos) < best)
        best = geo_distance10 (&pos, &poi.pos), track = poi.trackIndex;
  if (track <= 0)
    return JNI_FALSE;
  for (i = 0; i < store_count (table) && same < 0; i++)
    if (store_get (table, i, &poi, sizeof poi) >= 0 && poi.trackIndex == track && poi.triggerType == ALERT_TRIGGER
        && geo_distance10 (&pos, &poi.pos) < SAME_ALERT_DISTANCE10)
      same = i;
  memset (&alert, 0, sizeof alert);
  if (same >= 0)
    store_get (table, same, &alert, sizeof alert);
  alert.trackIndex = track;
  alert.pos = pos;
  alert.primaryType = ALERT_PRIMARY;
  alert.triggerType = ALERT_TRIGGER;
  alert.level = 3;
  gl_utf8_buf (env, text, alert.description, sizeof alert.description);
  if (same >= 0)
    store_update (table, same, &alert, sizeof alert);
  else if (store_append (table, &alert, sizeof alert) < 0)
    return JNI_FALSE;
  store_checkpoint (table);
  return JNI_TRUE;
}

/* The notification bits set in `notifications`, for a trace line: "kNotification2|kNotification23". */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_GPSNotificationCenter_TRACENOTIFICATION (JNIEnv *env, jobject self, jlong notifications)
{
  char names[64 * 18] = "";
  size_t n = 0;
  int bit;

  (void)self;
  for (bit = 0; bit < 64; bit++)
    if (((unsigned long long)notifications >> bit) & 1)
      n += (size_t)snprintf (names + n, sizeof names - n, "%skNotification%d", n > 0 ? "|" : "", bit);
  return gl_jstr (env, n > 0 ? names : "none");
}

/* Channels: the OBD readings that scripts and data loggers feed (OBDParserStatusType.updateChannel) and, from 66,
   the vehicle attributes that a calculation needs (Vehicles.verifyAttributes...). The names are texts that the
   callers localize. */
static const struct { int id; const char *name; } channels[] = {
  { 13, "Fuel Level" }, { 14, "Battery Voltage" }, { 16, "Coolant Temperature" }, { 17, "Oil Temperature" },
  { 18, "Intake Air Temperature" }, { 20, "Manifold Pressure" }, { 21, "Mass Air Flow" }, { 24, "RPM" },
  { 25, "Throttle Position" }, { 26, "Speed" }, { 34, "Brake Pressure" },
  { 66, "Undefined Vehicle" }, { 67, "Make" }, { 68, "Model" }, { 69, "Year" }, { 70, "Type" }, { 71, "Max RPM" },
  { 72, "Max Power" }, { 73, "Max Torque" }, { 74, "Engine Type" }, { 75, "Displacement" }, { 76, "Gears" },
  { 77, "Drive Ratio" }, { 78, "Front Wheels" }, { 79, "Rear Wheels" }, { 80, "Weight" },
};

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_ChannelManager_channelName (JNIEnv *env, jclass cls, jint channelID)
{
  size_t i;

  (void)cls;
  for (i = 0; i < sizeof channels / sizeof channels[0]; i++)
    if (channels[i].id == channelID)
      return gl_jstr (env, channels[i].name);
  return gl_jstrf (env, "Channel %d", (int)channelID);
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_pngPathForVehicle (JNIEnv *env, jobject self, jint index);

/* True when the vehicle's picture (at pngPathForVehicle) is there. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_hasVehiclePNG (JNIEnv *env, jobject self, jint index)
{
  jstring path = Java_com_obrivik_gpslibrary_model_Vehicles_pngPathForVehicle (env, self, index);
  char buf[1024];
  bool has;

  if (path == NULL)
    return JNI_FALSE;
  has = access (gl_utf8_buf (env, path, buf, sizeof buf), F_OK) == 0;
  (*env)->DeleteLocalRef (env, path);
  return has;
}
