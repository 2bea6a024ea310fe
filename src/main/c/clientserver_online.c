/* ClientServer's online jobs of GPSLibrary: requests through the Java GPSClient, answers to the listeners, online positions. */
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "gpslib.h"
#include "fixtypes.h"
#include "gpsmessenger.h"
#include "laps.h"
#include "positionsets.h"

/* The server's answers (header as in gpsmessenger.h, then), counts are uint16:
     43 GroupList: count, each groupID int, groupType int, listCode long, member boolean
     14 Tracks: count, each trackID int, hasShape boolean, drivers int, name String (null when unknown)
     41 GroupDetails: groupID int, known boolean, groupType int, listCode long, policy int, name, description,
        owner String, PNG byte[] (null when the app's copy has the digest it sent)
     48 UserDetails: known boolean, UDID 16 bytes, name, status, vehicle String, PNG byte[] (null when the app's
        copy has the digest it sent)
     46 Positions: count, each UDID 16 bytes, name String, groupOrTrackID int, latitude, longitude double, mph100 int
     4 Times: count, each UDID 16 bytes, name String, lapTime100 long
     19 Challenges: count, each trackID int, rank int, lapTime100 long, ownerCode long, challengeCode long,
        listed boolean, ownerName String, trackName String
     21 Challenge: known boolean, trackName String, lap file byte[] (the submitted .hlptrz)
     31 VehicleCertification: vehicleID int (0: not accepted), originalContributor boolean
     52 Vehicle: known boolean, vehicle file byte[] (the certified .hvehz) */
#define CS_TIMEOUT_MS 20000
#define CS_MAX_ONLINE 64
#define NOTIFY_POSITIONS 0x80000000000000LL
#define NOTIFY_TIMES 0x100000000000000LL

typedef struct {
  uint8_t udid[16];
  char name[64];
  int32_t groupOrTrackID, mph100;
  int64_t lapTime100;
  GPSCoordinate pos;
} OnlineEntry;

static jobject client; /* the GPSClient (global ref), made on first use */
static OnlineEntry positions[CS_MAX_ONLINE], times[CS_MAX_ONLINE];
static int numPositions, numTimes;

/* The transport: one GPSClient (its constructor is protected; only this library makes it). */
static jobject gpsclient (JNIEnv *env)
{
  if (client == NULL)
    {
      jclass cls = gl_class (env, GL_PKG "model/GPSClient");
      jmethodID ctor = cls != NULL ? (*env)->GetMethodID (env, cls, "<init>", "()V") : NULL;
      jobject obj = ctor != NULL ? (*env)->NewObject (env, cls, ctor) : NULL;

      gl_check_exception (env);
      if (obj != NULL)
        client = (*env)->NewGlobalRef (env, obj);
    }
  return client;
}

static jmethodID client_method (JNIEnv *env, const char *name, const char *sig)
{
  jobject c = gpsclient (env);
  jmethodID m = c != NULL ? (*env)->GetMethodID (env, (*env)->GetObjectClass (env, c), name, sig) : NULL;

  gl_check_exception (env);
  return m;
}

static void call_client_void (JNIEnv *env, const char *name, const char *sig, ...)
{
  jmethodID m = client_method (env, name, sig);
  va_list args;

  if (m == NULL)
    return;
  va_start (args, sig);
  (*env)->CallVoidMethodV (env, client, m, args);
  va_end (args);
  gl_check_exception (env);
}

/* A listener waiting for one answer: its global ref travels as the callback's context. */
static jobject callback_for (JNIEnv *env, gpsmsg_callback_fn fn, jobject listener, int type)
{
  return gpsmsg_new_callback (env, fn, listener != NULL ? (*env)->NewGlobalRef (env, listener) : NULL, type, CS_TIMEOUT_MS);
}

static void tell (JNIEnv *env, jobject listener, const char *sig, ...)
{
  jmethodID m = listener != NULL ? (*env)->GetMethodID (env, (*env)->GetObjectClass (env, listener), "onReceive", sig) : NULL;
  va_list args;

  if (m == NULL)
    return;
  va_start (args, sig);
  (*env)->CallVoidMethodV (env, listener, m, args);
  va_end (args);
  gl_check_exception (env);
}

static void done (JNIEnv *env, jobject listener)
{
  if (listener != NULL)
    (*env)->DeleteGlobalRef (env, listener);
}

/* Whether an answer of `type` came (a null message: none before the timeout). */
static bool answered (GPSMsgReader *r, const uint8_t *msg, int len, int type)
{
  if (gpsmsg_type (msg, len) != type)
    return false;
  gpsmsg_reader_init (r, msg, len);
  return !r->bad;
}

static void certified_udid (uint8_t out[16])
{
  char *s = gl_pref_get_string ("kCertifiedUDID");

  memset (out, 0, 16);
  if (s != NULL)
    gl_uuid_parse (s, out);
  free (s);
}

/* ---- groups ---- */
static void group_list_received (void *context, const uint8_t *msg, int len)
{
  JNIEnv *env = gl_env ();
  const char *sig = "(IIIJZ)V";
  GPSMsgReader r;

  if (answered (&r, msg, len, 43))
    {
      for (int n = (uint16_t)gpsmsg_read_i16 (&r); n > 0 && !r.bad; n--)
        {
          jint id = gpsmsg_read_i32 (&r), type = gpsmsg_read_i32 (&r);
          jlong code = gpsmsg_read_i64 (&r);
          jboolean member = gpsmsg_read_bool (&r);

          tell (env, context, sig, 1, id, type, code, member);
        }
      tell (env, context, sig, 2, 0, 0, (jlong)0, JNI_FALSE);
    }
  else
    tell (env, context, sig, 3, 0, 0, (jlong)0, JNI_FALSE);
  done (env, context);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_ClientServer_requestGroupList (JNIEnv *env, jobject self, jobject listener)
{
  (void)self;
  call_client_void (env, "requestGroupList", "(L" GL_PKG "model/GPSMessageCallback;)V", callback_for (env, group_list_received, listener, 43));
}

/* What the server tells of a group goes into PositionSets (a set of type 4; a new one stays temporary),
   its picture beside it. */
static void group_details_received (void *context, const uint8_t *msg, int len)
{
  JNIEnv *env = gl_env ();
  struct PositionSets *ps = positionsets_instance ();
  PositionSetRecord rec;
  GPSMsgReader r;
  jint id = 0, type = 0;
  jlong code = 0;
  bool known = false;

  if (answered (&r, msg, len, 41))
    {
      id = gpsmsg_read_i32 (&r);
      known = gpsmsg_read_bool (&r);
    }
  if (known)
    {
      char path[1024];
      uint32_t n;

      if (!positionsets_get (ps, positionsets_index_for_id (ps, id), &rec))
        rec.groupOrTrackID = id;
      rec.type = 4;
      type = gpsmsg_read_i32 (&r);
      code = gpsmsg_read_i64 (&r);
      rec.policy = gpsmsg_read_i32 (&r);
      gpsmsg_read_string (&r, rec.name, sizeof rec.name);
      gpsmsg_read_string (&r, rec.description, sizeof rec.description);
      gpsmsg_read_string (&r, rec.owner, sizeof rec.owner);
      n = (uint32_t)gpsmsg_read_i32 (&r);
      if (!r.bad && n != 0xFFFFFFFFu && r.pos + (int64_t)n <= r.len)
        {
          FILE *f = fopen (positionsets_group_png_path (path, sizeof path, id), "wb");

          if (f != NULL)
            {
              fwrite (r.data + r.pos, 1, n, f);
              fclose (f);
            }
        }
      if (!r.bad)
        positionsets_put (ps, &rec);
    }
  tell (env, context, "(IIIJ)V", known && !r.bad ? 2 : 3, id, type, code);
  done (env, context);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_ClientServer_requestGroupDetails (JNIEnv *env, jobject self, jint groupID, jobject md5,
                                                                                         jobject listener)
{
  (void)self;
  call_client_void (env, "requestGroupDetails", "(IL" GL_PKG "utility/MD5Type;L" GL_PKG "model/GPSMessageCallback;)V", groupID, md5,
                    callback_for (env, group_details_received, listener, 41));
}

/* Credentials, and with them the user's membership in every group and track set. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_ClientServer_updateUserCredentials (JNIEnv *env, jobject self)
{
  (void)self;
  call_client_void (env, "updateAllGroupMemberships", "()V");
}

/* A member's name, status, vehicle and picture (for the positions map). */
static void user_details_received (void *context, const uint8_t *msg, int len)
{
  JNIEnv *env = gl_env ();
  const char *sig = "(IL" GL_PKG "utility/UUID128;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[B)V";
  char name[128], status[256], vehicle[128];
  uint8_t udid[16];
  GPSMsgReader r;

  if (answered (&r, msg, len, 48) && gpsmsg_read_bool (&r))
    {
      bool hasName, hasStatus, hasVehicle;
      uint32_t n;
      jbyteArray png = NULL;

      gpsmsg_read_bytes (&r, udid, 16);
      hasName = gpsmsg_read_string (&r, name, sizeof name);
      hasStatus = gpsmsg_read_string (&r, status, sizeof status);
      hasVehicle = gpsmsg_read_string (&r, vehicle, sizeof vehicle);
      n = (uint32_t)gpsmsg_read_i32 (&r);
      if (!r.bad && n != 0xFFFFFFFFu && r.pos + (int64_t)n <= r.len)
        {
          png = (*env)->NewByteArray (env, (jsize)n);
          (*env)->SetByteArrayRegion (env, png, 0, (jsize)n, (const jbyte *)r.data + r.pos);
        }
      if (!r.bad)
        {
          tell (env, context, sig, 2, gl_new_uuid128 (env, udid), hasName ? gl_jstr (env, name) : NULL,
                hasStatus ? gl_jstr (env, status) : NULL, hasVehicle ? gl_jstr (env, vehicle) : NULL, png);
          done (env, context);
          return;
        }
    }
  tell (env, context, sig, 3, NULL, NULL, NULL, NULL, NULL);
  done (env, context);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_ClientServer_requestUserDetails (JNIEnv *env, jobject self, jint groupID, jobject user,
                                                                                        jobject md5, jobject listener)
{
  (void)self;
  call_client_void (env, "requestUserDetails", "(IL" GL_PKG "utility/UUID128;L" GL_PKG "utility/MD5Type;L" GL_PKG "model/GPSMessageCallback;)V",
                    groupID, user, md5, callback_for (env, user_details_received, listener, 48));
}

/* ---- online positions and times of the registered groups and tracks ---- */
static int read_entries (GPSMsgReader *r, OnlineEntry *list, bool isPosition)
{
  int count = 0;

  for (int n = (uint16_t)gpsmsg_read_i16 (r); n > 0 && !r->bad; n--)
    {
      OnlineEntry e;

      memset (&e, 0, sizeof e);
      gpsmsg_read_bytes (r, e.udid, 16);
      gpsmsg_read_string (r, e.name, sizeof e.name);
      if (isPosition)
        {
          e.groupOrTrackID = gpsmsg_read_i32 (r);
          e.pos.latitude = gpsmsg_read_double (r);
          e.pos.longitude = gpsmsg_read_double (r);
          e.mph100 = gpsmsg_read_i32 (r);
        }
      else
        e.lapTime100 = gpsmsg_read_i64 (r);
      if (!r->bad && count < CS_MAX_ONLINE)
        list[count++] = e;
    }
  return count;
}

static void positions_received (void *context, const uint8_t *msg, int len)
{
  GPSMsgReader r;

  (void)context;
  if (!answered (&r, msg, len, 46))
    return;
  numPositions = read_entries (&r, positions, true);
  gl_post_notifications (NOTIFY_POSITIONS);
}

static void times_received (void *context, const uint8_t *msg, int len)
{
  GPSMsgReader r;

  (void)context;
  if (!answered (&r, msg, len, 4))
    return;
  numTimes = read_entries (&r, times, false);
  gl_post_notifications (NOTIFY_TIMES);
}

/* Registers for the positions and lapped times of these groups and tracks (null: none). */
static void register_ids (JNIEnv *env, jintArray ids)
{
  const char *cb = "(L" GL_PKG "model/GPSMessageCallback;)V";

  call_client_void (env, "registerCallBackForPositions", cb, gpsmsg_new_callback (env, positions_received, NULL, 46, 0));
  call_client_void (env, "registerCallBackForTimes", cb, gpsmsg_new_callback (env, times_received, NULL, 4, 0));
  call_client_void (env, "registerForGroupAndTrackIDs", "([I)V", ids);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_ClientServer_registerForGroupsAndTracks (JNIEnv *env, jobject self, jintArray ids)
{
  (void)self;
  register_ids (env, ids);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_ClientServer_registerForTrack (JNIEnv *env, jobject self, jint track)
{
  jintArray ids = (*env)->NewIntArray (env, 1);

  (void)self;
  (*env)->SetIntArrayRegion (env, ids, 0, 1, &track);
  register_ids (env, ids);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_ClientServer_unregisterGroupsAndTracks (JNIEnv *env, jobject self)
{
  (void)self;
  call_client_void (env, "registerForGroupAndTrackIDs", "([I)V", NULL);
  numPositions = numTimes = 0;
  gl_post_notifications (NOTIFY_POSITIONS | NOTIFY_TIMES);
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_ClientServer_getNumOnlinePositions (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return numPositions;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_ClientServer_getNumOnlineTimesLapped (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return numTimes;
}

/* Fills what the caller hands in (each may be null). The last holder gets the group or track ID of the
   position: that is how its one reader (the positions map) reads it. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_ClientServer_getOnlinePosition (JNIEnv *env, jobject self, jint index, jobject uuid,
                                                                                       jobject name, jobject pos, jobject groupOrTrackID)
{
  OnlineEntry *e = index >= 0 && index < numPositions ? &positions[index] : NULL;

  (void)self;
  if (e == NULL)
    return;
  if (uuid != NULL)
    {
      jfieldID f = (*env)->GetFieldID (env, (*env)->GetObjectClass (env, uuid), "uuid", "[B");
      jbyteArray a = (*env)->NewByteArray (env, 16);

      (*env)->SetByteArrayRegion (env, a, 0, 16, (const jbyte *)e->udid);
      if (f != NULL)
        (*env)->SetObjectField (env, uuid, f, a);
      gl_check_exception (env);
    }
  if (name != NULL)
    gl_out_string (env, name, e->name);
  if (pos != NULL)
    coord_to_java (env, &e->pos, pos);
  if (groupOrTrackID != NULL)
    gl_out_int (env, groupOrTrackID, e->groupOrTrackID);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_ClientServer_getOnlineTimeLapped (JNIEnv *env, jobject self, jint index, jobject name,
                                                                                         jobject time)
{
  (void)self;
  if (index < 0 || index >= numTimes)
    return;
  gl_out_string (env, name, times[index].name);
  gl_out_long (env, time, times[index].lapTime100);
}

static jboolean is_mine (const OnlineEntry *list, int num, int index)
{
  uint8_t mine[16];

  certified_udid (mine);
  return index >= 0 && index < num && memcmp (list[index].udid, mine, 16) == 0;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_ClientServer_isMyPosition (JNIEnv *env, jobject self, jint index)
{
  (void)env, (void)self;
  return is_mine (positions, numPositions, index);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_ClientServer_isMyTimeLapped (JNIEnv *env, jobject self, jint index)
{
  (void)env, (void)self;
  return is_mine (times, numTimes, index);
}

/* A lap recorded earlier, as LapDetailsActivity sends it: the lap's track and vehicle index, the lap's end
   (desktop seconds), its time and distance; it goes out with the driver ID and the vehicle. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_ClientServer_sendTimeLappedAfterTheFact (JNIEnv *env, jobject self, jint trackIndex,
                                                                                                jint vehicleIndex, jlong lapEnd, jlong lapTime100,
                                                                                                jlong distance10)
{
  struct Laps *laps = laps_instance ();
  jclass users = gl_class (env, GL_PKG "model/UserManager"), globals = gl_class (env, GL_PKG "Globals");
  jmethodID driverID = users != NULL ? (*env)->GetStaticMethodID (env, users, "getDriverID", "()Ljava/lang/String;") : NULL;
  jmethodID getVehicles = globals != NULL ? (*env)->GetStaticMethodID (env, globals, "getVehicles", "()L" GL_PKG "model/Vehicles;") : NULL;
  jobject driver = driverID != NULL ? (*env)->CallStaticObjectMethod (env, users, driverID) : NULL;
  jobject vehicles = !gl_check_exception (env) && getVehicles != NULL ? (*env)->CallStaticObjectMethod (env, globals, getVehicles) : NULL;
  jobject vehicleName = NULL;
  jint vehicleType = 0;
  TrackRecord track;

  (void)self;
  if (vehicles != NULL)
    {
      jclass cls = (*env)->GetObjectClass (env, vehicles);
      jmethodID name = (*env)->GetMethodID (env, cls, "getVehicleName", "(I)Ljava/lang/String;");
      jmethodID type = (*env)->GetMethodID (env, cls, "getVehiclesType", "(I)I");

      vehicleName = name != NULL ? (*env)->CallObjectMethod (env, vehicles, name, vehicleIndex) : NULL;
      vehicleType = !gl_check_exception (env) && type != NULL ? (*env)->CallIntMethod (env, vehicles, type, vehicleIndex) : 0;
    }
  gl_check_exception (env);
  if (!laps_get_track (laps, trackIndex, &track))
    memset (&track, 0, sizeof track);
  call_client_void (env, "sendTimeLapped", "(JJJLjava/lang/String;Ljava/lang/String;II)V", lapTime100, lapEnd, distance10, driver, vehicleName,
                    vehicleType, track.trackID);
}

/* The tracks on which drivers are online (tag 0 starts, 1 a track, 2 ends; 3: no answer). */
static void tracks_received (void *context, const uint8_t *msg, int len)
{
  JNIEnv *env = gl_env ();
  const char *sig = "(IIZILjava/lang/String;)V";
  GPSMsgReader r;

  if (answered (&r, msg, len, 14))
    {
      tell (env, context, sig, 0, 0, JNI_FALSE, 0, NULL);
      for (int n = (uint16_t)gpsmsg_read_i16 (&r); n > 0 && !r.bad; n--)
        {
          jint trackID = gpsmsg_read_i32 (&r);
          jboolean hasShape = gpsmsg_read_bool (&r);
          jint drivers = gpsmsg_read_i32 (&r);
          char name[128];
          jstring s;

          s = gpsmsg_read_string (&r, name, sizeof name) ? gl_jstr (env, name) : NULL;
          if (r.bad)
            break;
          tell (env, context, sig, 1, trackID, hasShape, drivers, s);
          if (s != NULL)
            (*env)->DeleteLocalRef (env, s);
        }
      tell (env, context, sig, 2, 0, JNI_FALSE, 0, NULL);
    }
  else
    tell (env, context, sig, 3, 0, JNI_FALSE, 0, NULL);
  done (env, context);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_ClientServer_requestTracks (JNIEnv *env, jobject self, jboolean activeOnly, jobject listener)
{
  (void)self;
  call_client_void (env, "requestTracks", "(L" GL_PKG "model/GPSMessageCallback;Z)V", callback_for (env, tracks_received, listener, 14),
                    activeOnly);
}

/* ---- challenges ---- */
static void challenges_received (void *context, const uint8_t *msg, int len)
{
  JNIEnv *env = gl_env ();
  const char *sig = "(IIIJJJZLjava/lang/String;Ljava/lang/String;)V";
  GPSMsgReader r;

  if (answered (&r, msg, len, 19))
    {
      tell (env, context, sig, 0, 0, 0, (jlong)0, (jlong)0, (jlong)0, JNI_FALSE, NULL, NULL);
      for (int n = (uint16_t)gpsmsg_read_i16 (&r); n > 0 && !r.bad; n--)
        {
          jint trackID = gpsmsg_read_i32 (&r), rank = gpsmsg_read_i32 (&r);
          jlong lapTime = gpsmsg_read_i64 (&r), owner = gpsmsg_read_i64 (&r), code = gpsmsg_read_i64 (&r);
          jboolean isPrivate = !gpsmsg_read_bool (&r);
          char ownerName[128], trackName[128];
          jstring o, t;

          gpsmsg_read_string (&r, ownerName, sizeof ownerName);
          gpsmsg_read_string (&r, trackName, sizeof trackName);
          if (r.bad)
            break;
          o = gl_jstr (env, ownerName);
          t = gl_jstr (env, trackName);
          tell (env, context, sig, 1, trackID, rank, lapTime, owner, code, isPrivate, o, t);
          (*env)->DeleteLocalRef (env, o);
          (*env)->DeleteLocalRef (env, t);
        }
      tell (env, context, sig, 2, 0, 0, (jlong)0, (jlong)0, (jlong)0, JNI_FALSE, NULL, NULL);
    }
  else
    tell (env, context, sig, 3, 0, 0, (jlong)0, (jlong)0, (jlong)0, JNI_FALSE, NULL, NULL);
  done (env, context);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_ClientServer_requestChallenges (JNIEnv *env, jobject self, jintArray trackIDs,
                                                                                       jobject listener)
{
  (void)self;
  call_client_void (env, "requestChallenges", "(L" GL_PKG "model/GPSMessageCallback;[I)V", callback_for (env, challenges_received, listener, 19),
                    trackIDs);
}

/* The challenge's lap file is written to the files dir; its path goes to the listener (tag 2), which
   imports it. Tag 3: no such challenge, or no answer. */
static void challenge_received (void *context, const uint8_t *msg, int len)
{
  JNIEnv *env = gl_env ();
  char trackName[128], path[1024];
  bool ok = false;
  GPSMsgReader r;

  if (answered (&r, msg, len, 21) && gpsmsg_read_bool (&r))
    {
      uint32_t n;
      FILE *f;

      gpsmsg_read_string (&r, trackName, sizeof trackName);
      n = (uint32_t)gpsmsg_read_i32 (&r);
      gl_path (path, sizeof path, "Challenge.hlptrz");
      if (!r.bad && n != 0xFFFFFFFFu && r.pos + (int64_t)n <= r.len && (f = fopen (path, "wb")) != NULL)
        {
          ok = fwrite (r.data + r.pos, 1, n, f) == n;
          ok = fclose (f) == 0 && ok;
        }
    }
  {
    jstring s = ok ? gl_jstr (env, path) : NULL;

    tell (env, context, "(ILjava/lang/String;)V", ok ? 2 : 3, s);
  }
  done (env, context);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_ClientServer_loadChallenge (JNIEnv *env, jobject self, jint trackID, jlong code,
                                                                                   jobject listener)
{
  (void)self;
  call_client_void (env, "requestChallenge", "(L" GL_PKG "model/GPSMessageCallback;JI)V", callback_for (env, challenge_received, listener, 21),
                    code, trackID);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_ClientServer_deleteChallenge (JNIEnv *env, jobject self, jint trackID, jlong code)
{
  (void)self;
  call_client_void (env, "deleteChallenge", "(JI)V", code, trackID);
}

/* As SubmitChallengeActivity calls it: the lap's track ID, the lap index, the driver's name, the
   challenge code and whether it is listed. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_ClientServer_sendChallenge (JNIEnv *env, jobject self, jint trackID, jint lapIndex,
                                                                                   jstring name, jlong code, jboolean listed)
{
  (void)self;
  call_client_void (env, "sendChallenge", "(Ljava/lang/String;IJZI)V", name, lapIndex, code, listed, trackID);
}

/* ---- vehicles: certification, and a certified vehicle by its ID ---- */
static void certification_received (void *context, const uint8_t *msg, int len)
{
  JNIEnv *env = gl_env ();
  GPSMsgReader r;
  jint id = 0;
  jboolean original = JNI_FALSE;
  bool ok = answered (&r, msg, len, 31);

  if (ok)
    {
      id = gpsmsg_read_i32 (&r);
      original = gpsmsg_read_bool (&r);
    }
  tell (env, context, "(IIZ)V", ok && !r.bad ? 2 : 3, id, original);
  done (env, context);
}

/* The vehicle at vehicleIndex goes to the server with the contributor's name and e-mail address. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_ClientServer_certifyVehicle (JNIEnv *env, jobject self, jint vehicleIndex, jstring name,
                                                                                    jstring email, jobject listener)
{
  (void)self;
  call_client_void (env, "certifyVehicle", "(L" GL_PKG "model/GPSMessageCallback;ILjava/lang/String;Ljava/lang/String;)V",
                    callback_for (env, certification_received, listener, 31), vehicleIndex, name, email);
}

/* The vehicle file is written to the files dir; its path goes to the listener (stage 1, to import it), then
   stage 2; stage 3: no such vehicle, or no answer. */
static void vehicle_received (void *context, const uint8_t *msg, int len)
{
  JNIEnv *env = gl_env ();
  char path[1024];
  bool ok = false;
  GPSMsgReader r;
  FILE *f;

  if (answered (&r, msg, len, 52) && gpsmsg_read_bool (&r))
    {
      uint32_t n = (uint32_t)gpsmsg_read_i32 (&r);

      gl_path (path, sizeof path, "Vehicle.hvehz");
      if (!r.bad && n != 0xFFFFFFFFu && r.pos + (int64_t)n <= r.len && (f = fopen (path, "wb")) != NULL)
        {
          ok = fwrite (r.data + r.pos, 1, n, f) == n;
          ok = fclose (f) == 0 && ok;
        }
    }
  if (ok)
    {
      jstring s = gl_jstr (env, path);

      tell (env, context, "(ILjava/lang/String;)V", 1, s);
      tell (env, context, "(ILjava/lang/String;)V", 2, NULL);
    }
  else
    tell (env, context, "(ILjava/lang/String;)V", 3, NULL);
  done (env, context);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_ClientServer_requestVehicle (JNIEnv *env, jobject self, jint vehicleID, jobject listener)
{
  (void)self;
  call_client_void (env, "requestVehicle", "(L" GL_PKG "model/GPSMessageCallback;I)V", callback_for (env, vehicle_received, listener, 52),
                    vehicleID);
}

/* ---- alert on track: to the others on the current track ---- */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_ClientServer_sendAlertOnTrackForPosition (JNIEnv *env, jobject self, jobject pos)
{
  struct Laps *laps = laps_instance ();
  TrackRecord track;
  jstring name;

  (void)self;
  if (!laps_get_track (laps, laps_current_track (laps), &track))
    memset (&track, 0, sizeof track);
  name = gl_jstr (env, track.name);
  call_client_void (env, "sendAlertOnTrackPosition", "(L" GL_PKG "model/GPSCoordinateType;Ljava/lang/String;I)V", pos, name, track.trackID);
}

/* ---- connection state ---- */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_ClientServer_numQueuedMessages (JNIEnv *env, jobject self)
{
  jmethodID m = client_method (env, "numQueuedMessages", "()I");
  jint n = m != NULL ? (*env)->CallIntMethod (env, client, m) : 0;

  (void)self;
  gl_check_exception (env);
  return n;
}

/* GPSMessenger's status: 0 closed, 1 connecting, 2 connected, 3 failed. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_ClientServer_getNetworkStatus (JNIEnv *env, jobject self)
{
  jobject c = gpsclient (env);
  jfieldID f = c != NULL ? (*env)->GetFieldID (env, gl_class (env, GL_PKG "model/GPSMessenger"), "status", "I") : NULL;

  (void)self;
  gl_check_exception (env);
  return f != NULL ? (*env)->GetIntField (env, c, f) : 0;
}

/* The traffic counters' texts, sent (up) or received. */
static jstring traffic_text (JNIEnv *env, const char *name, jboolean up)
{
  jmethodID m = client_method (env, name, "(Z)Ljava/lang/String;");
  jstring s = m != NULL ? (*env)->CallObjectMethod (env, client, m, up) : NULL;

  gl_check_exception (env);
  return s;
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_ClientServer_getClientVolume (JNIEnv *env, jobject self, jboolean up)
{
  (void)self;
  return traffic_text (env, "clientVolume", up);
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_ClientServer_getClientLoad (JNIEnv *env, jobject self, jboolean up)
{
  (void)self;
  return traffic_text (env, "clientLoad", up);
}

/* Each start of the library gets a new transport and no online positions of an earlier one. */
void clientserver_module_init (void)
{
  JNIEnv *env = gl_env ();

  if (client != NULL)
    (*env)->DeleteGlobalRef (env, client);
  client = NULL;
  numPositions = numTimes = 0;
}

/* The transport, for the other ClientServer requests (clientserver_requests.c). */
jobject clientserver_client (JNIEnv *env)
{
  return gpsclient (env);
}
