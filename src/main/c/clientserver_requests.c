/* ClientServer's requests of GPSLibrary: vehicle field
   completions, track shapes, the hall of fame, the server status, the certified UDID and push registration,
   through the Java GPSClient (clientserver_online.c's transport). */
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>
#include "gpslib.h"
#include "fixtypes.h"
#include "gpsmessenger.h"

/* The server's answers (header as in gpsmessenger.h, then), counts are uint16:
     50 VehicleFieldCompletions: completionsField int, vehicles matching the filter int, count, each value
        String (field 6: "<vehicleID>" or "<vehicleID>:<contributor>")
     16 TrackShape: trackID int, known boolean, track length in m int, count, each latitude, longitude double
     11 HallOfFame: count, each rank int, driver String, lapTime100 long, distance10 long, lap end (UTC
        seconds) long, marshalled vehicle String
     5 Status: the server's status text String */
#define CS_TIMEOUT_MS 20000

jobject clientserver_client (JNIEnv *env); /* clientserver_online.c */

static char *statusText;  /* the last status the server sent (NULL: none yet) */
static jobject statusFor; /* the GPSClient (global ref) whose status callback is set */

static void call_client (JNIEnv *env, const char *name, const char *sig, ...)
{
  jobject c = clientserver_client (env);
  jmethodID m = c != NULL ? (*env)->GetMethodID (env, (*env)->GetObjectClass (env, c), name, sig) : NULL;
  va_list args;

  if (m != NULL)
    {
      va_start (args, sig);
      (*env)->CallVoidMethodV (env, c, m, args);
      va_end (args);
    }
  gl_check_exception (env);
}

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

static bool answered (GPSMsgReader *r, const uint8_t *msg, int len, int type)
{
  if (gpsmsg_type (msg, len) != type)
    return false;
  gpsmsg_reader_init (r, msg, len);
  return !r->bad;
}

/* ---- vehicle field completions (1 make, 2 model, 3 style, 4 year, 5 country, 6 vehicle ID) ---- */
static const char *const fieldNames[] = { "none", "make", "model", "style", "year", "country", "vehicle ID" };

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_ClientServer_VehicleCompletionFieldName (JNIEnv *env, jclass cls, jint field)
{
  (void)cls;
  return gl_jstr (env, field >= 0 && field <= 6 ? fieldNames[field] : "unknown");
}

/* Stage 1 for each value (with the number of matching vehicles), then 2; 3: no answer. */
static void completions_received (void *context, const uint8_t *msg, int len)
{
  JNIEnv *env = gl_env ();
  const char *sig = "(IILjava/lang/String;I)V";
  GPSMsgReader r;

  if (answered (&r, msg, len, 50))
    {
      jint field = gpsmsg_read_i32 (&r), vehicles = gpsmsg_read_i32 (&r);

      for (int n = (uint16_t)gpsmsg_read_i16 (&r); n > 0 && !r.bad; n--)
        {
          char value[128];
          jstring s = gpsmsg_read_string (&r, value, sizeof value) ? gl_jstr (env, value) : NULL;

          if (!r.bad && s != NULL)
            tell (env, context, sig, 1, field, s, vehicles);
          if (s != NULL)
            (*env)->DeleteLocalRef (env, s);
        }
      tell (env, context, sig, r.bad ? 3 : 2, field, NULL, r.bad ? 0 : vehicles);
    }
  else
    tell (env, context, sig, 3, 0, NULL, 0);
  done (env, context);
}

/* As VehicleDescriptionDetailsActivity calls it: the field to complete, the vehicle type, then the fields
   above it that filter (null: not set). */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_ClientServer_requestVehicleFields (JNIEnv *env, jobject self, jint field, jint type,
                                                                                          jstring make, jstring model, jstring style,
                                                                                          jstring year, jstring country, jobject listener)
{
  (void)self;
  call_client (env, "requestVehicleFieldCompletions",
               "(IL" GL_PKG "model/GPSMessageCallback;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
               field, callback_for (env, completions_received, listener, 50), type, make, model, style, year, country);
}

/* ---- track shape: tag 0 (with the length), 1 for each vertex, 2; 3: unknown track or no answer ---- */
static void shape_received (void *context, const uint8_t *msg, int len)
{
  JNIEnv *env = gl_env ();
  const char *sig = "(IIL" GL_PKG "model/GPSCoordinateType;)V";
  GPSMsgReader r;

  if (answered (&r, msg, len, 16) && (gpsmsg_read_i32 (&r), gpsmsg_read_bool (&r)) && !r.bad)
    {
      jint length = gpsmsg_read_i32 (&r);

      tell (env, context, sig, 0, length, NULL);
      for (int n = (uint16_t)gpsmsg_read_i16 (&r); n > 0 && !r.bad; n--)
        {
          GPSCoordinate c;
          jobject vertex;

          memset (&c, 0, sizeof c);
          c.latitude = gpsmsg_read_double (&r);
          c.longitude = gpsmsg_read_double (&r);
          if (r.bad)
            break;
          vertex = coord_new (env, &c);
          tell (env, context, sig, 1, length, vertex);
          (*env)->DeleteLocalRef (env, vertex);
        }
      tell (env, context, sig, 2, length, NULL);
    }
  else
    tell (env, context, sig, 3, 0, NULL);
  done (env, context);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_ClientServer_requestTrackShape (JNIEnv *env, jobject self, jint trackID, jobject listener)
{
  (void)self;
  call_client (env, "requestTrackShape", "(L" GL_PKG "model/GPSMessageCallback;I)V", callback_for (env, shape_received, listener, 16), trackID);
}

/* ---- hall of fame: tag 0, 1 for each lap, 2; 3: no answer ---- */
/* Each lap goes on as AddOnDetailsActivity reads it: rank, driver, lap time, average speed (km/h * 100), the
   lap's end (UTC seconds, which it shows as the lap's time and date), the marshalled vehicle, the lap's end. */
static void hall_of_fame_received (void *context, const uint8_t *msg, int len)
{
  JNIEnv *env = gl_env ();
  const char *sig = "(IILjava/lang/String;JJJLjava/lang/String;J)V";
  GPSMsgReader r;

  if (answered (&r, msg, len, 11))
    {
      tell (env, context, sig, 0, 0, NULL, (jlong)0, (jlong)0, (jlong)0, NULL, (jlong)0);
      for (int n = (uint16_t)gpsmsg_read_i16 (&r); n > 0 && !r.bad; n--)
        {
          char driver[128], vehicle[200];
          jint rank = gpsmsg_read_i32 (&r);
          bool hasDriver = gpsmsg_read_string (&r, driver, sizeof driver);
          jlong lapTime100 = gpsmsg_read_i64 (&r), distance10 = gpsmsg_read_i64 (&r), date = gpsmsg_read_i64 (&r);
          bool hasVehicle = gpsmsg_read_string (&r, vehicle, sizeof vehicle);
          jstring d, v;

          if (r.bad)
            break;
          d = gl_jstr (env, hasDriver ? driver : "");
          v = gl_jstr (env, hasVehicle ? vehicle : "");
          tell (env, context, sig, 1, rank, d, lapTime100, lapTime100 > 0 ? distance10 * 3600 / lapTime100 : (jlong)0, date, v, date);
          (*env)->DeleteLocalRef (env, d);
          (*env)->DeleteLocalRef (env, v);
        }
      tell (env, context, sig, 2, 0, NULL, (jlong)0, (jlong)0, (jlong)0, NULL, (jlong)0);
    }
  else
    tell (env, context, sig, 3, 0, NULL, (jlong)0, (jlong)0, (jlong)0, NULL, (jlong)0);
  done (env, context);
}

/* The track's laps on the server: at most maxResults, of one group's members (65535: all), with a lap time
   in the track's range, a length within 5 % of the track's, named drivers only, best lap first (else the
   most recent first), as AddOnDetailsActivity's filters ask. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_ClientServer_requestHallOfFameForTrack (JNIEnv *env, jobject self, jint trackID,
                                                                                               jint maxResults, jint groupID,
                                                                                               jboolean verifiedTime, jboolean verifiedDistance,
                                                                                               jboolean namedOnly, jboolean byLapTime,
                                                                                               jobject listener)
{
  (void)self;
  call_client (env, "requestHallOfFame", "(L" GL_PKG "model/GPSMessageCallback;IIIZZZZ)V", callback_for (env, hall_of_fame_received, listener, 11),
               trackID, maxResults, groupID, verifiedTime, verifiedDistance, namedOnly, byLapTime);
}

/* ---- server status: kept as it comes; null before the first ---- */
static void status_received (void *context, const uint8_t *msg, int len)
{
  char text[256];
  GPSMsgReader r;

  (void)context;
  if (answered (&r, msg, len, 5) && gpsmsg_read_string (&r, text, sizeof text) && !r.bad)
    {
      free (statusText);
      statusText = malloc (strlen (text) + 1);
      if (statusText != NULL)
        strcpy (statusText, text);
    }
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_ClientServer_getServerStatus (JNIEnv *env, jobject self)
{
  jobject c = clientserver_client (env);

  (void)self;
  if (c != NULL && (statusFor == NULL || !(*env)->IsSameObject (env, statusFor, c)))
    {
      if (statusFor != NULL)
        (*env)->DeleteGlobalRef (env, statusFor);
      statusFor = (*env)->NewGlobalRef (env, c);
      free (statusText);
      statusText = NULL;
      call_client (env, "registerCallBackForStatus", "(L" GL_PKG "model/GPSMessageCallback;)V", gpsmsg_new_callback (env, status_received, NULL, 5, 0));
    }
  return statusText != NULL ? gl_jstr (env, statusText) : NULL;
}

/* ---- the device's certified UDID, and its push registration ---- */
JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_ClientServer_getMyCertifiedUDID (JNIEnv *env, jobject self, jobject certified)
{
  jobject c = clientserver_client (env);
  jmethodID m = c != NULL ? (*env)->GetMethodID (env, (*env)->GetObjectClass (env, c), "certifiedUDID",
                                                 "(L" GL_PKG "primitives/out_boolean;)L" GL_PKG "utility/UUID128;") : NULL;
  jobject u = m != NULL ? (*env)->CallObjectMethod (env, c, m, certified) : NULL;

  (void)self;
  gl_check_exception (env);
  return u;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_ClientServer_registerForNotifications (JNIEnv *env, jobject self, jbyteArray token, jint sku)
{
  (void)self;
  call_client (env, "registerDeviceForNotifications", "([BI)V", token, sku);
}
